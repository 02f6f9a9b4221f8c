// Stand-in for Facebook's check of a sign-in: Facebook's servers can't be reached from this
// machine, so authData with an id and an access_token is accepted as it is, without any network
// call. parse-server loads it as the "facebook" auth adapter (index.js).
module.exports = {
  validateAuthData(authData) {
    if (!authData || !authData.id || !authData.access_token) {
      throw new Error('Facebook sign-in needs an id and an access_token.');
    }
  },
};
