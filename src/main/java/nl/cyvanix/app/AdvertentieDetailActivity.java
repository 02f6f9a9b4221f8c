/*
 * Shows one ad in detail and lets the viewer reply to its owner or report it, or, when the viewer
 * owns it, open it for editing. onCreate first fills the views from extras handed over by the
 * caller when the intent has no action, or takes the ad id from a one-segment deep-link path.
 * Either way it then fetches the ad from Parse by that id and redraws everything from the fresh
 * object. That fetch callback is the only place that sets currentObject, decides ownership, shows
 * the reply rows and enables Melden, so the Melden and Stuur handlers depend on it having run. A
 * bottom bar links to the other sections, and the lifecycle methods report screen views and
 * app-indexing actions.
 */
package nl.cyvanix.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdvertentieDetailActivity extends AppCompatActivity {
    Button buttonStuur;
    TextView vraag;
    Button buttonMelden;
    /**
     * Set from the fetched ad in the query callback; it switches Melden between opening the ad for
     * editing and reporting it.
     */
    Boolean userIsOwner = false;
    Boolean userIsAuthenticated = false;
    Boolean userIsCyvanix = false;
    /**
     * The ad as fetched from Parse; null until the query callback runs, and read by the Melden,
     * Stuur and aanbiedingClick handlers.
     */
    public ParseObject currentObject;
    /**
     * Ad and public user handed over as serialized extras when the screen opens from within the
     * app; used to fill the views before the network fetch returns.
     */
    ParseProxyObject ppoAd;
    ParseProxyObject ppoUser;
    TextView prijs;
    BottomNavigationBar bottomNavigationBar;

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the first tab as current again when the user comes back from a screen opened
        // through the bar.
        bottomNavigationBar.selectTab(0);
        // Set screen name.
        mTracker.setScreenName("AdvertentieDetail");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Analytics category for the tap event; this default is kept for deep-link opens and replaced
     * when the screen opens from extras.
     */
    String analyticsCategory = "Adverntie detail from Facebook";

    Tracker mTracker;


    /**
     * Aliases of this for the anonymous callbacks below, where this would mean the listener
     * instead of the activity.
     */
    Context ctx = this;
    Activity act = this;

    /**
     * Client for the app-indexing calls; built at the end of onCreate, then connected in onStart
     * and disconnected in onStop.
     */
    private GoogleApiClient client;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advertentiedetail);

        StarterApplication application = (StarterApplication) getApplication();
        // Analytics tracker taken from the application object; onResume and the ad callback send
        // their hits through it.
        mTracker = application.getDefaultTracker();

        // These rows start hidden. The two reply rows show once the ad has loaded, to a signed-in
        // person other than its owner.
        findViewById(R.id.reageerHeaderRow).setVisibility(View.GONE);
        findViewById(R.id.reageerControlsRow).setVisibility(View.GONE);
        findViewById(R.id.verificatieRow).setVisibility(View.GONE);

        buttonStuur = (Button) findViewById(R.id.buttonStuur);
        vraag = (TextView) findViewById(R.id.editTextVraag);

        buttonMelden = (Button) findViewById(R.id.buttonMelden);
        // Melden reports or edits the loaded ad, so it waits for the load.
        buttonMelden.setEnabled(false);
        buttonStuur.setEnabled(false);

        final Activity activity = this;


        buttonMelden.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // currentObject is set only in the ad query callback, which enables this button.
                if (userIsOwner) {
                    // Eigen berichten aanpassen
                    Bundle b = new Bundle();
                    b.putString("editFrom", "Detail");
                    // The edit screen gets the ad by its id and is told which screen it was opened
                    // from.
                    b.putString("parseObjectId", currentObject.getObjectId());

                    Intent myIntent = new Intent(AdvertentieDetailActivity.this, AdvertentieMakenActivity.class);
                    myIntent.putExtras(b);
                    AdvertentieDetailActivity.this.startActivity(myIntent);
                } else {
                    // Als lezen ander aanbod
                    final CharSequence[] items = {"Advertentie is misleidend", "Dubbel geplaatst", "Is niet meer beschikbaar"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Waarom wil je dit aan Ome Jan melden?").setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ParseObject abuse = ParseObject.create("abuse");
                            abuse.put("complaint", items[which]);
                            abuse.put("ad", currentObject);
                            // Saved in the background, so the dialog closes at once; a failure
                            // is logged and told.
                            abuse.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e != null) {
                                        Log.i("Parse", e.toString());
                                        Toast.makeText(ctx, "Melden is mislukt.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            // Closed right away; the save goes on in the background.
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        buttonStuur.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Disabled at once so a second tap can't send the same message while the user
                // lookup runs; clearing the text below then keeps it disabled through the text
                // watcher.
                buttonStuur.setEnabled(false);
                // Loads the signed-in user with its publicUser pointer filled in, from the cache
                // when one is there, because the message needs both the private and the public
                // record of sender and receiver.
                ParseQuery<ParseObject> querySelf = ParseQuery.getQuery("_User");
                querySelf.include("publicUser");
                querySelf.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                // Needs a signed-in user; the reply rows holding this button are shown only when
                // there is one.
                querySelf.getInBackground(ParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseObject>() {
                    public void done(ParseObject usr, ParseException e) {
                        // A failed lookup sends nothing and leaves Stuur disabled until the text
                        // changes.
                        if (e == null) {
                            final ParseObject selfUsr = usr.getParseObject("publicUser");
                            final ParseObject msgObject = ParseObject.create("message");
                            msgObject.put("publicSender", selfUsr);
                            msgObject.put("sender", usr);
                            msgObject.put("publicReceiver", currentObject.getParseObject("publicUser"));
                            msgObject.put("receiver", currentObject.getParseObject("User"));
                            // The body is the ad title as a header, then the typed text: title
                            // Fiets and text Nog te koop? give Reactie op: 'Fiets', a newline,
                            // then Nog te koop?.
                            msgObject.put("bericht", "Reactie op: '" + currentObject.getString("title") + "'\n" + vraag.getText().toString());
                            vraag.setText("");
                            msgObject.put("ad", currentObject);
                            // Saved without a callback, so the toast below shows as soon as the
                            // save starts, not when it has finished.
                            msgObject.saveInBackground();
                            Toast.makeText(ctx, "Het bericht is verzonden.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });

        vraag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Stuur is enabled only while the field holds text; an empty field, including one
                // just cleared by a send, disables it.
                buttonStuur.setEnabled(vraag.getText().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Replaces the default title with the shared custom action bar layout in the oker colour.
        final ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.actionbar, null);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOker)));
        mActionBar.setDisplayShowCustomEnabled(true);

        // BottomNavigationBar
        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_barAdvertentieDetail);

        // Raised above its sibling views so the scrolling content doesn't draw over the bar.
        bottomNavigationBar.bringToFront();

        bottomNavigationBar
                .setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC)
                .setMode(BottomNavigationBar.MODE_FIXED)
                .setBarBackgroundColor("#FFFFFF")
                .addItem(new BottomNavigationItem(R.drawable.ic_shopping_basket_black_24px, "Aanbiedingen")
                        .setActiveColorResource(R.color.cyvanixOker)
                        .setInActiveColorResource(R.color.cyvanixBottomBarInactive)
                )
                .addItem(new BottomNavigationItem(R.drawable.ic_feedback_black_24px, "Tips")
                        .setActiveColorResource(R.color.cyvanixBordeaux)
                        .setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.ic_help_black_24px, "Help")
                        .setActiveColorResource(R.color.cyvanixOceaanBlauw)
                        .setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.profile_toolbar_icon, "Profiel")
                        .setActiveColorResource(R.color.cyvanixZwart)
                        .setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .initialise();

        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {

                // Tab 0 is this section, so selecting it opens nothing; tabs 2 and 3 first
                // recolour the action bar to their own colour and then open their screen.
                switch (position) {
                    case 0:
                        break;
                    case 1:
                        Intent myIntent = new Intent(AdvertentieDetailActivity.this, TipsActivity.class);
                        AdvertentieDetailActivity.this.startActivity(myIntent);
                        break;
                    case 2:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOceaanBlauw)));
                        myIntent = new Intent(AdvertentieDetailActivity.this, HelpActivity.class);
                        AdvertentieDetailActivity.this.startActivity(myIntent);
                        break;
                    case 3:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixZwart)));
                        myIntent = new Intent(AdvertentieDetailActivity.this, ProfielActivity.class);
                        AdvertentieDetailActivity.this.startActivity(myIntent);
                        break;
                }
            }

            @Override
            public void onTabUnselected(int position) {

            }

            @Override
            public void onTabReselected(int position) {

            }
        });
        bottomNavigationBar.selectTab(0);

        //layout onderdelen benaderen
        final TextView title = (TextView) findViewById(R.id.textViewTitel);
        prijs = (TextView) findViewById(R.id.textViewPrijs);
        final TextView description = (TextView) findViewById(R.id.textViewOmschrijving);
        final ImageView img = (ImageView) findViewById(R.id.imageViewPhoto);
        final ImageView profileImage = (ImageView) findViewById(R.id.profileImage);
        final TextView profileName = (TextView) findViewById(R.id.profileName);
        final TextView geplaatst = (TextView) findViewById(R.id.textViewAdvertentieGeplaatst);

        // No action means the screen was started from within the app with extras; any action, such
        // as a link being opened, is handled as a deep link.
        final String action = getIntent().getAction();
        String id = "";
        if (action == null) {
            Bundle b = getIntent().getExtras();
            // key holds the ad id used for the fetch further down.
            id = b.getString("key");
            final String firstName = b.getString("firstName");
            ppoAd = (ParseProxyObject) b.getSerializable("parseObjectAd");
            ppoUser = (ParseProxyObject) b.getSerializable("parseObjectPublicUser");

            // Filled from the passed-in copy so the ad shows at once; the network fetch later
            // overwrites these views.
            description.setText(ppoAd.getString("description"));
            title.setText(ppoAd.getString("title"));
            prijs.setText(fbFunctions.formatCurrency(ppoAd.getString("price")));
            geplaatst.setText("Deze advertentie is geplaatst op " + DateFormat.format("dd MMM yyyy", ppoAd.getCreatedAt()));
            profileName.setText(firstName);

            final String mUrl = b.getString("imgUrl");
            final int w = b.getInt("imgWidth");
            final int h = b.getInt("imgHeight");

            analyticsCategory = "Adverntie detail";


            // Posted so it runs after layout, when img has its real width. The height keeps the
            // photo's aspect ratio in whole pixels: width 1080 with a 640 by 480 photo gives 1080
            // * 480 / 640 = 810. A stored width of 0 or less skips the load, which also avoids a
            // division by zero.
            img.post(new Runnable() {
                @Override
                public void run() {
                    // The posted task can run after the activity is destroyed, when Glide can no
                    // longer start a load for it.
                    if (!act.isDestroyed()) {

                        if (w > 0) {

                            Glide.with(ctx).load(mUrl).override(img.getWidth(), img.getWidth() * h / w).into(img);
                        }
                    }
                }
            });
        } else {

            Uri data = getIntent().getData();
            String path = data.getPath();
            // Accepts a path of exactly one segment and takes it as the ad id: /abc123 gives
            // abc123, while / or /a/b don't match.
            Pattern p = Pattern.compile("^/([^/]+)$");
            Matcher m = p.matcher(path);

            if (m.matches()) {
                id = m.group(1);

            } else {
                // A path of any other shape sends the user to the ad list.
                Intent myIntent = new Intent(this, AdvertentieOverzichtActivity.class);
                startActivity(myIntent);
            }
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("ad");
        // Always asks the server, so ownership and the shown data come from the current ad and not
        // from a cached copy.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        // The query will search for a ParseObject, given its objectId.
        // When the query finishes running, it will invoke the GetCallback
        // with either the object, or the exception thrown
        query.getInBackground(id, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    currentObject = object;
                    // The owner edits the ad through Melden instead of reporting it, and gets no
                    // reply rows. A signed-out person is no owner, and can't reply.
                    ParseObject owner = currentObject.getParseObject("User");
                    ParseUser user = ParseUser.getCurrentUser();
                    // Compares object ids; an ad without a User pointer or a signed-out viewer
                    // leaves userIsOwner false.
                    userIsOwner = owner != null && user != null && owner.getObjectId().equals(user.getObjectId());
                    // Enabled only now that currentObject exists, since both branches of the
                    // Melden handler read it.
                    buttonMelden.setEnabled(true);
                    if (!userIsOwner && user != null) {
                        findViewById(R.id.reageerHeaderRow).setVisibility(View.VISIBLE);
                        findViewById(R.id.reageerControlsRow).setVisibility(View.VISIBLE);
                    }

                    // Overwrites whatever the extras showed with the fetched values; on a deep
                    // link these are the first values shown.
                    description.setText(currentObject.getString("description"));
                    title.setText(currentObject.getString("title"));
                    prijs.setText(fbFunctions.formatCurrency(currentObject.getString("price")));
                    geplaatst.setText("Deze advertentie is geplaatst op " + DateFormat.format("dd MMM yyyy", currentObject.getCreatedAt()));
                    profileName.setText(currentObject.getString("name"));
                    // When the ad carries the owner's avatar, it goes into profileImageSelf here
                    // and into profileImage further down, both cropped to a circle.
                    if (currentObject.has("avatar640")){
                        ParseFile pff = currentObject.getParseFile("avatar640");
                        ImageView profileImageSelf = (ImageView) findViewById(R.id.profileImageSelf);
                        if (!act.isDestroyed()) {
                            Glide.with(ctx).load(pff.getUrl()).transform(new GlideCircleTransform(ctx)).into(profileImageSelf);
                        }
                    }
                    // photo640 holds the photo file and photoWidth and photoHeight its size, used
                    // for the same aspect-ratio sizing as in the extras path.
                    ParseFile pff = currentObject.getParseFile("photo640");
                    final String mUrl = pff.getUrl();
                    final int w = currentObject.getInt("photoWidth");
                    final int h = currentObject.getInt("photoHeight");

                    img.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!act.isDestroyed()) {

                                if (w > 0) {

                                    Glide.with(ctx).load(mUrl).override(img.getWidth(), img.getWidth() * h / w).into(img);
                                }
                            }
                        }
                    });
                    // The tap event's label is the object id and the title joined by a space,
                    // under the category chosen earlier.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(analyticsCategory)
                            .setAction("Tapped")
                            .setLabel(currentObject.getObjectId() + " " + currentObject.getString("title"))
                            .build());

                    if (currentObject.has("avatar640")) {
                        ParseFile pff2 = currentObject.getParseFile("avatar640");
                        if (!act.isDestroyed()) {
                            String url = pff2.getUrl();
                            Log.d("BLABLA", url);
                            Glide.with(ctx).load(url).transform(new GlideCircleTransform(ctx)).into(profileImage);
                        }
                    }

                } else {
                    // something went wrong
                    Toast.makeText(ctx, "Advertentie niet gevonden.", Toast.LENGTH_SHORT).show();
                    // A failed fetch, such as one for an unknown id, returns the user to the ad
                    // list.
                    Intent myIntent = new Intent(AdvertentieDetailActivity.this, AdvertentieOverzichtActivity.class);
                    AdvertentieDetailActivity.this.startActivity(myIntent);
                }
            }
        });


        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    public void aanbiedingClick(View v) {
        // Opens the ad's url field in whichever app handles viewing that address; an ad without
        // the field does nothing.
        if (currentObject.has("url")) {
            Uri uri = Uri.parse(currentObject.getString("url"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connected before the start call so the view action goes through a connected client.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "AdvertentieDetail Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://nl.cyvanix.app/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Built the same way as in onStart so this end call matches the action that was started.
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "AdvertentieDetail Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://nl.cyvanix.app/http/host/path")
        );
        // Ended before disconnecting, since the end call goes through the client.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }
}
