/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService of the Firebase Cloud
 * Messaging SDK. The real service receives messages and tokens only through Google Play services
 * and Google's servers, which no machine here has, so this plain android.app.Service takes its
 * place. It holds only the members this app calls: both handlers do nothing by default.
 *
 * Whoever delivers a message (a push service, or a test doing its part) makes a RemoteMessage and
 * calls onMessageReceived(message) on the service; a new token is delivered through
 * onNewToken(token).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
