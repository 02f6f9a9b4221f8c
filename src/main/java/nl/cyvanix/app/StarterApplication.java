/*
 * Runs once per process, before any screen. The Ad subclass is registered before Parse.initialize,
 * and ParseFacebookUtils.initialize follows it, since it builds on a set-up Parse. The tracker is
 * made on the first request, and synchronized keeps two threads from making two of them.
 */
package nl.cyvanix.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;

/**
 * Sets up Parse (with the server from the settings) and Facebook sign-in, and holds the one
 * analytics tracker that every screen sends to.
 */
public class StarterApplication extends Application {
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering before initialize is what makes queries on "ad" return Ad instances.
        ParseObject.registerSubclass(Ad.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        ParseFacebookUtils.initialize(this);
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }
}
