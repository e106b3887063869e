/*
 * Receives push messages as start commands and acts on their "type" extra. An incoming call posts
 * a full-screen call notification and runs the service in the foreground for
 * Constants.CANCEL_TIME_MS. An accepted call opens InCallActivity. A rejection closes the call
 * screens. Order and chat types are passed to MainActivity. The public static flags and contexts
 * are shared with CallActivity and InCallActivity: each activity sets its pair in onCreate, and
 * endCallActivity and endInCallActivity finish that activity and clear the pair. A new incoming or
 * accepted call first closes any open call screen.
 */
package com.jalnoria.akelbety;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class HeadsUpNotificationService extends Service {
    /**
     * These are set by the activities' onCreate and cleared only by the end methods below.
     */
    public static boolean callActivityRunning = false;
    public static boolean inCallActivityRunning = false;
    public static Activity callActivityCtx = null;
    public static Activity inCallActivityCtx = null;
    public static Runnable stopForegroundRunnable;
    /**
     * Bound to the main looper, so stopForeground runs on the main thread.
     */
    static Handler stopForegroundHandler = new Handler(Looper.getMainLooper());

    static boolean isOreo(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CallObject callObj;
        String type;
        // The intent is null when the system restarts this sticky service. A missing type or an
        // unknown type does nothing.
        if(intent != null) {
            if(intent.getExtras() != null){
                type = intent.getExtras().getString("type");
                if(type != null) {
                    Log.d("xnn",type);
                    switch (type){
                        // This payload uses the FCM key set. A message without a caller name is
                        // dropped.
                        case "OpenTok_calling":
                            callObj = CallObject.fromFcmIntent(intent);
                            if(callObj.fromUserFullName != null) {
                                handleIncomingCallNotification(callObj);
                            }
                            break;
                        // Only fromServerIntent can set apiKey, so this checks that the payload
                        // carried the session details.
                        case "OpenTok_accepting":
                            callObj = CallObject.fromServerIntent(intent);
                            if(callObj.apiKey != null) {
                                handleInCallNotification(callObj);
                            }
                            break;
                        case "OpenTok_rejected":
                            endCallInCallActivities();
                            break;
                        case "Order":
                            MainActivity.callNewOrder();
                            break;
                        case "Order_Update":
                            MainActivity.callUpdateOrder();
                            break;
                        case "Chat":
                            MainActivity.callNewMsg();
                            break;
                    }
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which delivers
        // the null intent handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Both ends are guarded by their running flags, so calling this when no call screen is open
     * does nothing.
     */
    static void endCallInCallActivities(){
        HeadsUpNotificationService.endCallActivity();
        HeadsUpNotificationService.endInCallActivity();
    }
    static void endCallActivity(){
        if (HeadsUpNotificationService.callActivityRunning) {
            if(HeadsUpNotificationService.callActivityCtx != null)
                HeadsUpNotificationService.callActivityCtx.finish();
            HeadsUpNotificationService.callActivityCtx = null;
            HeadsUpNotificationService.callActivityRunning = false;
            // Removing the timeout keeps it from calling endCall again after the screen is already
            // closed.
            if(CallActivity.callActivityRunnable != null)
                CallActivity.callActivityHandler.removeCallbacks(CallActivity.callActivityRunnable);
        }
    }
    static void endInCallActivity(){
        if (HeadsUpNotificationService.inCallActivityRunning) {
            if(HeadsUpNotificationService.inCallActivityCtx != null)
                HeadsUpNotificationService.inCallActivityCtx.finish();
            HeadsUpNotificationService.inCallActivityCtx = null;
            HeadsUpNotificationService.inCallActivityRunning = false;
        }
    }
    private void handleIncomingCallNotification(CallObject callObj) {
        endCallInCallActivities();
        // Runs after Constants.CANCEL_TIME_MS (20 s) and only removes the foreground notification.
        // It does not reject the call. A newer call cancels the earlier call's runnable.
        stopForegroundHandler.removeCallbacks(stopForegroundRunnable);
        stopForegroundRunnable = () -> stopForeground(true);
        Intent callIntent = new Intent(this, IncomingCallActivity.class);
        callIntent.putExtras(CallObject.toBundle(callObj));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the
        // full-screen intent carries the latest call's extras.
        PendingIntent callPendingIntent = PendingIntent.getActivity(this, 0, callIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The id "Call Channel" is also read back in createChannel through getChannelId, so the
        // channel it creates matches this notification.
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this,"Call Channel")
                .setContentTitle(callObj.notifTitle)
                .setSmallIcon(R.drawable.ic_answer)
                .setChannelId("Call Channel")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setColor(Color.argb(255,222, 49, 79))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setFullScreenIntent(callPendingIntent, true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000,900,1000,1000,900})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),AudioManager.STREAM_VOICE_CALL);
        // createChannel also calls startForeground, which posts the notification. The delayed
        // runnable later takes it down.
        createChannel(notifBuilder.build());
        stopForegroundHandler.postDelayed(stopForegroundRunnable, Constants.CANCEL_TIME_MS);
    }
    /**
     * The activity is started directly from the service context, which is why
     * FLAG_ACTIVITY_NEW_TASK is set.
     */
    private void handleInCallNotification(CallObject callObj) {
        endCallInCallActivities();
        Intent callIntent = new Intent(this, InCallActivity.class);
        callIntent.putExtras(CallObject.toBundle(callObj));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }
    /**
     * On Android O and later, the channel is created with high importance, the ringtone and the
     * vibration pattern. For an id that already exists, Android keeps the channel's earlier sound
     * and vibration settings.
     */
    private void createChannel(Notification notif) {
        if(isOreo()) {
            NotificationManager notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String id = notif.getChannelId();
            NotificationChannel notChannel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes audioAttrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build();
            notChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000,900,1000,1000,900});
            notChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),audioAttrs);
            notManager.createNotificationChannel(notChannel);
        }
        // A fixed id makes each call's foreground notification replace the previous one.
        int notId = 320;
        startForeground(notId,notif);
    }
}
