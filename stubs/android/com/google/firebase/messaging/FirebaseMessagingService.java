// Stand-in for Google's Firebase Cloud Messaging service, which can't be had here: a plain Android
// Service. No push arrives here from outside: the tests (PushTest) hand it messages by calling
// onMessageReceived on the service that Robolectric creates.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
