/*
 * Order matters: Parse's static state is reset, and the shadow's refused action and permissions
 * are set, before super.onCreate. StarterApplication then starts up with all of them already in
 * place.
 */
package nl.cyvanix.app;

import com.parse.ParseTestReset;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Application that Robolectric uses in place of StarterApplication: the real one, after a reset
 * of Parse's static state, with the permissions that Analytics checks.
 */
public class TestStarterApplication extends StarterApplication {
    @Override
    public void onCreate() {
        ParseTestReset.reset();
        // As on a device without Google Play services: the Facebook SDK's request for the
        // advertising id is refused.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
