/*
 * Stand-in for Firebase Cloud Messaging's service, which needs Google Play services and Google's
 * servers: only the members this app calls. A message is delivered as Play services would deliver
 * it, an intent to the service carrying the notification body (RemoteMessage.EXTRA_BODY) and the
 * data pairs as string extras; the service makes the RemoteMessage and calls onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
