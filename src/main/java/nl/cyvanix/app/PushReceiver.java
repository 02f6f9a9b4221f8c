/*
 * Lets the Parse base class handle the push first, then parses the JSON under KEY_PUSH_DATA and
 * copies its alert text into a local broadcast. When the data does not parse, the broadcast is
 * still sent, only without the extra, so listeners reload either way.
 */
package nl.cyvanix.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a push as Parse does, and hands its text on as the local broadcast "custom-event-name",
 * on which open chat screens reload.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        super.onPushReceive(context, intent);
        Intent message = new Intent("custom-event-name");
        try {
            message.putExtra("message", new JSONObject(intent.getStringExtra(KEY_PUSH_DATA)).optString("alert"));
        } catch (JSONException e) {
            Log.d("push", "Push without readable data: " + e.getMessage());
        }
        // Outside the try, so the event goes out whatever the payload held.
        LocalBroadcastManager.getInstance(context).sendBroadcast(message);
    }
}
