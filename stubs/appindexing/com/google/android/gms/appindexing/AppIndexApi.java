/*
 * Stand-in for Google's App Indexing API (play-services-appindexing): see AppIndex. start and end
 * keep the action that is being viewed on the client, and answer at once with success.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class AppIndexApi {

    /**
     * Nothing is sent to Google's indexing service here, unlike the library, whose call reports
     * the viewed action there.
     */
    public PendingResult<Status> start(GoogleApiClient client, Action action) {
        client.zza(AppIndex.CLIENT_KEY).viewing = action;
        return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
    }

    public PendingResult<Status> end(GoogleApiClient client, Action action) {
        client.zza(AppIndex.CLIENT_KEY).viewing = null;
        return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
    }
}
