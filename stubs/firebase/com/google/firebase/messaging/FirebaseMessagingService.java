/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService, which no registry here
 * serves: a plain service that receives nothing, so that the app's push service can be declared
 * and started.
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
}
