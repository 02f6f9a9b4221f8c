// Cloud Code: what the app reads and no client code writes.
const fs = require('fs');
const path = require('path');

// Facebook's picture can't be fetched here, so every public profile starts with this placeholder.
const placeholder = fs.readFileSync(path.join(__dirname, 'avatar.png')).toString('base64');

// A new user gets a public profile, readable by everyone: "username" is the person's name (for a
// Facebook sign-in, the Facebook user id, since Facebook can't be asked for the name) and
// "profilePicture". The user's "publicUser" points at it.
Parse.Cloud.afterSave(Parse.User, async (request) => {
  const user = request.object;
  // Setting the pointer below saves the user again.
  if (user.get('publicUser')) {
    return;
  }
  const authData = (await new Parse.Query(Parse.User).get(user.id, { useMasterKey: true })).get('authData');
  const picture = await new Parse.File('avatar.png', { base64: placeholder }).save({ useMasterKey: true });
  const acl = new Parse.ACL();
  acl.setPublicReadAccess(true);
  const publicUser = new Parse.Object('publicUser', {
    username: authData && authData.facebook ? authData.facebook.id : user.get('username'),
    profilePicture: picture,
  });
  publicUser.setACL(acl);
  await publicUser.save(null, { useMasterKey: true });
  user.set('publicUser', publicUser);
  await user.save(null, { useMasterKey: true });
});

// Every ad shows its seller's name and avatar.
Parse.Cloud.beforeSave('ad', async (request) => {
  const ad = request.object;
  if (ad.get('publicUser')) {
    const seller = await ad.get('publicUser').fetch({ useMasterKey: true });
    ad.set('name', seller.get('username'));
    ad.set('avatar640', seller.get('profilePicture'));
  }
});

// A new ad gets the link that opens it in the app: the path is the ad id.
Parse.Cloud.afterSave('ad', async (request) => {
  if (!request.original) {
    request.object.set('appLinkUrl', `https://${process.env.AD_LINK_HOST}/${request.object.id}`);
    await request.object.save(null, { useMasterKey: true });
  }
});

// Both people of a message have one chat each with the other, owned by them alone; only the
// receiver's side counts the message as new, as does the receiver's user.
Parse.Cloud.afterSave('message', async (request) => {
  if (request.original) {
    return;
  }
  const message = request.object;
  const sender = message.get('sender');
  const receiver = message.get('receiver');
  await updateChat(sender, receiver, message.get('publicSender'), message.get('publicReceiver'), message, 0);
  await updateChat(receiver, sender, message.get('publicReceiver'), message.get('publicSender'), message, 1);
  // A user of its own, so that the message that the sender gets back keeps a plain pointer.
  const receiverUser = Parse.User.createWithoutData(receiver.id);
  receiverUser.increment('newMessageCount');
  await receiverUser.save(null, { useMasterKey: true });
});

async function updateChat(user, user2, publicUser, publicUser2, message, newMessages) {
  let chat = await new Parse.Query('chat').equalTo('user', user).equalTo('user2', user2).first({ useMasterKey: true });
  if (!chat) {
    chat = new Parse.Object('chat', { user, user2, newMessageCount: 0 });
    chat.setACL(new Parse.ACL(user));
  }
  chat.set({ publicUser, publicUser2, lastMessage: message.get('bericht'), lastMessageDate: message.createdAt });
  chat.increment('newMessageCount', newMessages);
  await chat.save(null, { useMasterKey: true });
}
