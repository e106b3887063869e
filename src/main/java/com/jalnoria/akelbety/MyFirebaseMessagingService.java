/*
 * Passes each push message's data to HeadsUpNotificationService. On Android O and later, an
 * "OpenTok_calling" message starts the service as a foreground service, and other messages start
 * it normally.
 */
package com.jalnoria.akelbety;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage notification) {
        super.onMessageReceived(notification);


        Intent intent = new Intent(this, HeadsUpNotificationService.class);
        Intent messageIntent = notification.toIntent();
        intent.putExtras(messageIntent.getExtras());

        if (messageIntent != null && messageIntent.getExtras() != null) {
            // A foreground start is what allows the call notification service to run while the app
            // is in the background on these versions.
            if (HeadsUpNotificationService.isOreo()
                    && "OpenTok_calling".equals(messageIntent.getExtras().getString("type")))
                startForegroundService(intent);
            else
                startService(intent);

        }


    }

}
