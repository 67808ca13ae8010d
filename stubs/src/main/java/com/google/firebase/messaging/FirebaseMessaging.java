/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging of the Firebase Cloud Messaging SDK.
 * The real client gets its registration token only from Google Play services and Google's servers,
 * which no machine here has, so this plain class takes its place. It holds only the members this
 * app calls.
 *
 * getToken() returns a completed Task of the real play-services-tasks library, holding a random
 * token made once for this app instance (process) and the same on every later call. As with any
 * completed Task, addOnCompleteListener(listener) runs the listener on the main thread, so under
 * Robolectric it runs once the main looper idles.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        // Always succeeds at once here; the real task completes later and can fail.
        return Tasks.forResult(token);
    }
}
