/*
 * Shows the signed-in user's profile screen. It has a bottom tab bar that jumps to the other main
 * screens, rows that open the user's own ads, web pages and a Facebook invite, a logout button,
 * and the public name, picture and join date loaded from Parse. onCreate wires every view and
 * listener and starts one background query, whose callback fills the profile views when the answer
 * arrives. onResume re-highlights the Profiel tab and reports a screen view, relying on the bar
 * and tracker that onCreate assigned.
 */
package nl.cyvanix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.bumptech.glide.Glide;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class ProfielActivity extends AppCompatActivity {
    BottomNavigationBar bottomNavigationBar;
    TextView tvPublicUsername, tvBevriendSinds;
    /**
     * Holds this activity so the anonymous listeners and the Parse callback can pass it to the
     * invite dialog and Glide, and can check whether it was destroyed.
     */
    Activity act;

    TextView buttonMijnAdvertenties, buttonFaq, buttonRichtlijnen, buttonContact, buttonVrienden;
    Button buttonVerlaten;


    /**
     * Analytics tracker taken from the application in onCreate and used by onResume, which Android
     * always runs after onCreate.
     */
    Tracker mTracker;

    @Override
    protected void onResume() {
        super.onResume();
        // Tapping another tab moves the highlight to that tab before the next screen opens, so
        // re-selecting index 3 on return puts it back on Profiel.
        bottomNavigationBar.selectTab(3);
        mTracker.setScreenName("Profiel");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiel);

        buttonMijnAdvertenties = (TextView) findViewById(R.id.mijnCyvaNixButtonAdvertenties);
        buttonFaq = (TextView)findViewById(R.id.mijnCyvaNixButtonFaq);
        buttonRichtlijnen = (TextView)findViewById(R.id.mijnCyvaNixButtonRichtlijnen);
        buttonContact = (TextView)findViewById(R.id.mijnCyvaNixButtonContact);
        buttonVrienden = (TextView)findViewById(R.id.mijnCyvaNixButtonVrienden);
        buttonVerlaten = (Button)findViewById(R.id.mijnCyvaNixVerlaten);

        act = this;

        // Analytics stuff
        StarterApplication application = (StarterApplication) getApplication();
        mTracker = application.getDefaultTracker();
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.actionbar, null);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixZwart)));
        mActionBar.setDisplayShowCustomEnabled(true);

        // BottomNavigationBar stuff
        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_barProfile);
        bottomNavigationBar.bringToFront();
        bottomNavigationBar
                .setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC)
                .setMode(BottomNavigationBar.MODE_FIXED)
                .setBarBackgroundColor("#FFFFFF");

        // Tab indices follow the order of addItem: 0 Aanbod, 1 Plaatsen, 2 Berichten, 3 Profiel.
        // The switch below and both selectTab(3) calls depend on this order.
        bottomNavigationBar
                .addItem(new BottomNavigationItem(R.drawable.sales_toolbar_icon, "Aanbod").setActiveColorResource(R.color.cyvanixOker).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.cam_toolbar_icon, "Plaatsen").setActiveColorResource(R.color.cyvanixBordeaux).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.chat_toolbar_icon, "Berichten").setActiveColorResource(R.color.cyvanixOceaanBlauw).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.profile_toolbar_icon, "Profiel").setActiveColorResource(R.color.cyvanixZwart).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .initialise();


        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // Each case recolors the action bar to the tab's active color. Every case except
                // 3, which is this screen, then starts the matching activity without finishing
                // this one.
                switch (position) {
                    case 0:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOker)));
                        Intent myIntent = new Intent(ProfielActivity.this, AdvertentieOverzichtActivity.class);
                        ProfielActivity.this.startActivity(myIntent);
                        break;
                    case 1:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixBordeaux)));
                        Intent myIntent2 = new Intent(ProfielActivity.this, AdvertentieMakenActivity.class);
                        ProfielActivity.this.startActivity(myIntent2);
                        break;
                    case 2:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOceaanBlauw)));
                        Intent myIntent3 = new Intent(ProfielActivity.this, ChatsActivity.class);
                        ProfielActivity.this.startActivity(myIntent3);
                        break;
                    case 3:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixZwart)));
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

        // Marks Profiel as current only after the listener is attached, so the highlight and the
        // black bar color agree from the start.
        bottomNavigationBar.selectTab(3);

        buttonMijnAdvertenties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(ProfielActivity.this, MijnAdvertentiesActivity.class);
                ProfielActivity.this.startActivity(myIntent);
            }
        });

        buttonFaq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri uri = Uri.parse("https://shop.example/android/faq.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        buttonRichtlijnen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri uri = Uri.parse("https://shop.example/android/richtlijnen.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        buttonContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri uri = Uri.parse("https://shop.example/contact.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        buttonVrienden.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The invite dialog is built from this app link URL.
                String appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";

                // The invite opens only when the Facebook dialog can be shown, and otherwise the
                // tap does nothing.
                if (AppInviteDialog.canShow()) {
                    AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl(appLinkUrl).build();
                    AppInviteDialog.show(act, content);
                }
            }
        });

        buttonVerlaten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears Parse's cached query results before logging out, so results fetched for
                // this user are not served to the next session.
                ParseQuery.clearAllCachedResults();
                ParseUser.logOut();
                Intent myIntent2 = new Intent(ProfielActivity.this, OnBoardActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the task, so Back from the onboarding
                // screen cannot return to this screen or to earlier screens of the logged-out
                // user.
                myIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ProfielActivity.this.startActivity(myIntent2);
            }
        });



            // Load the public profile of the current user
            ParseQuery<ParseObject> querySelf = ParseQuery.getQuery("_User");
            // include fetches the pointed-to publicUser object in the same request, so its fields
            // can be read in the callback without a second fetch.
            querySelf.include("publicUser");
            // Requires a logged-in user, because getCurrentUser() must return an object whose id
            // can be read. The callback runs once the fetch finishes, which can be after onResume.
            querySelf.getInBackground(ParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject currentUserobject, ParseException e) {
                    // e is tested first because the object may be null on failure. Without a
                    // publicUser the profile views keep what the layout gives them.
                    if ((e == null) && (currentUserobject.has("publicUser"))) {
                        ParseObject currentPublicUser = currentUserobject.getParseObject("publicUser");

                        if (currentPublicUser.has("profilePicture")) {
                            ParseFile pff3 = currentPublicUser.getParseFile("profilePicture");
                            ImageView profileImageSelf = (ImageView) findViewById(R.id.mijnCyvaNixProfilePicture);
                            // The answer can arrive after the user has left the screen. Glide will
                            // not start a load for a destroyed activity, so in that case the
                            // picture is skipped.
                            if (!act.isDestroyed()) {
                                Glide.with(act)
                                        .load(pff3.getUrl())
                                        .transform(new GlideCircleTransform(act))
                                        .into(profileImageSelf);
                            }
                        }
                        tvPublicUsername = (TextView) findViewById(R.id.mijnCyvaNixPublicUsername);
                        tvPublicUsername.setText(currentPublicUser.getString("username"));

                        tvBevriendSinds = (TextView) findViewById(R.id.mijnCyvaNixBevriendSinds);
                        // The public profile object's creation time serves as the membership date,
                        // formatted as a two-digit day, a short month name and a four-digit year.
                        tvBevriendSinds.setText("Sinds " + DateFormat.format("dd MMM yyyy", currentPublicUser.getCreatedAt()) + " bevriend met Oom Piet");
                    }
                }
            });



    }




}
