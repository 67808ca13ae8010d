/*
 * Stand-in for com.nifcloud.mbaas.core.NCMBPush of the NIFCLOUD mobile backend SDK, which no
 * registry here serves and whose push service no machine here can reach. It holds only the member
 * this app calls: dialogPushHandler shows the push's message text to the user with a Toast (call it
 * on the main thread).
 *
 * The message text of a push's data Bundle is its "message" entry (the mobile backend's key) or,
 * when there is none, the "alert" of the JSON in its "data" entry (the shape
 * jp.dorvotro.ptot_core.RFFirebaseMessagingService reads). A push with neither shows nothing.
 */
package com.nifcloud.mbaas.core;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class NCMBPush {

    public static void dialogPushHandler(Context context, Bundle bundle,
                                         NCMBDialogPushConfiguration configuration) {
        // The configuration is ignored here; the SDK uses its display type to choose how, or
        // whether, to show the push.
        String text = messageText(bundle);
        if (text != null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    /** The push's message text, as described at the top; null when it has none. */
    static String messageText(Bundle bundle) {
        String text = bundle.getString("message");
        if (text == null && bundle.getString("data") != null) {
            try {
                text = new JSONObject(bundle.getString("data")).optString("alert", null);
            } catch (JSONException e) {
            }
        }
        return text;
    }
}
