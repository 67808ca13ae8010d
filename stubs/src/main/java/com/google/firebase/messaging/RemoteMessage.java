/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage of the Firebase Cloud Messaging SDK.
 * Real messages come only through Google Play services and Google's servers, which no machine here
 * has, so this plain class takes its place. It holds only the members this app calls.
 *
 * Whoever delivers a message (a push service, or a test doing its part) makes it from a Bundle:
 * - new RemoteMessage(bundle): a data-only message. The bundle's "from" entry is the sender
 *   (getFrom()); every other String entry is one entry of the message's data (getData()).
 *   getNotification() is null.
 * - new RemoteMessage(bundle, title, body): the same, plus a notification with that title and
 *   body (getNotification().getTitle(), getBody()).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        this(bundle, null);
    }

    public RemoteMessage(Bundle bundle, String title, String body) {
        this(bundle, new Notification(title, body));
    }

    private RemoteMessage(Bundle bundle, Notification notification) {
        from = bundle.getString("from");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only "from" is left out here; the real class also drops "collapse_key",
            // "message_type" and "google."/"gcm." keys.
            if (!key.equals("from") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    /** The message's data; empty, never null, when it has none. */
    public Map<String, String> getData() {
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
