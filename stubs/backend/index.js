// The app's Parse backend on this machine: the real parse-server on PostgreSQL, files on local disk,
// with the Cloud Code in cloud/main.js and the Facebook sign-in stand-in in facebook-auth.js.
// The application id, client key, server URL and ad link host are the app's own settings.
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { ParseServer, FileSystemAdapter } = require('parse-server');

const settings = fs.readFileSync(path.join(__dirname, '../../src/main/res/values/settings.xml'), 'utf8');
const setting = (name) => settings.match(new RegExp(`<string name="${name}">([^<]*)</string>`))[1];
const serverURL = setting('parse_server_url').replace(/\/$/, '');
process.env.AD_LINK_HOST = setting('ad_link_host');

async function loadCategories() {
  const query = new Parse.Query('category');
  if (!(await query.first({ useMasterKey: true }))) {
    const names = JSON.parse(fs.readFileSync(path.join(__dirname, 'categories.json'), 'utf8'));
    await Parse.Object.saveAll(names.map((name) => new Parse.Object('category', { name })), { useMasterKey: true });
  }
}

ParseServer.startApp({
  databaseURI: process.env.DATABASE_URI,
  appId: setting('parse_application_id'),
  clientKey: setting('parse_client_key'),
  // Only this server uses the master key, so it is new on every start.
  masterKey: crypto.randomBytes(24).toString('hex'),
  serverURL,
  publicServerURL: serverURL,
  port: Number(new URL(serverURL).port),
  mountPath: new URL(serverURL).pathname,
  cloud: path.join(__dirname, 'cloud/main.js'),
  // Files go to files/ in the folder that the server starts in (start.sh: data/).
  filesAdapter: new FileSystemAdapter(),
  auth: { facebook: { module: path.join(__dirname, 'facebook-auth.js') } },
  // The app is an old Parse client: it makes its classes and reads other users' fields.
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
}).then(loadCategories);
