/*
 * Picks the first screen. With a Parse user already cached, it goes straight to the ad overview
 * before any layout or analytics. Otherwise it shows the sign-in layout and reports a screen view.
 * The button starts a Parse login backed by Facebook, and one callback either moves on or shows a
 * toast. When Facebook's own login screen is used, its result arrives in onActivityResult and is
 * passed on to ParseFacebookUtils, which ends that login.
 */
package nl.cyvanix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.util.Arrays;

/**
 * The launcher. A signed-in person goes straight on to the ads; anyone else signs in with Facebook
 * first.
 */
public class OnBoardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return matters: without it the screen being finished would still inflate its layout
        // and send a screen view.
        if (ParseUser.getCurrentUser() != null) {
            naarOverzicht();
            return;
        }
        setContentView(R.layout.activity_on_board);

        // The tracker is shared through the Application, so every screen reports to the same one.
        Tracker mTracker = ((StarterApplication) getApplication()).getDefaultTracker();
        mTracker.setScreenName("OnBoard");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        findViewById(R.id.buttonFacebookLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogInCallback callback = new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        // Any answer without a user shows the toast, whether an error was given or
                        // not.
                        if (user != null) {
                            naarOverzicht();
                        } else {
                            Toast.makeText(OnBoardActivity.this, "Inloggen met Facebook is mislukt.", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                // A token that the Facebook SDK already holds is used as it is; otherwise
                // Facebook is asked for one.
                if (AccessToken.getCurrentAccessToken() != null) {
                    ParseFacebookUtils.logInInBackground(AccessToken.getCurrentAccessToken(), callback);
                } else {
                    // Only the two read permissions are asked for; the same callback handles both
                    // branches.
                    ParseFacebookUtils.logInWithReadPermissionsInBackground(OnBoardActivity.this,
                            Arrays.asList("public_profile", "user_friends"), callback);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Parse's Facebook login finishes only when it is handed this result, so removing the call
        // would leave the login callback waiting.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    private void naarOverzicht() {
        startActivity(new Intent(this, AdvertentieOverzichtActivity.class));
        // finish() takes the sign-in screen off the back stack, so Back from the overview does not
        // return to it.
        finish();
    }
}
