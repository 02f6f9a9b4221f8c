/*
 * Placed in the library's own package, from where it reads the viewing action held under
 * AppIndex.CLIENT_KEY and returns its title, or null.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/** Reads which page a screen reports as viewed to app indexing. */
public class Viewing {
    public static String title(GoogleApiClient client) {
        Action action = client.zza(AppIndex.CLIENT_KEY).viewing;
        return action == null ? null : action.title;
    }
}
