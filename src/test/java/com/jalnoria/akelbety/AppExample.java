/*
 * Runs the app once under Robolectric and prints what it did. It starts a BackendStandIn on the
 * port of Constants.BACKEND_URL and launches MainActivity, then has the Dart side call startCall
 * on the call channel. It builds the CallActivity that MainActivity asked for and prints its two
 * texts. It then feeds an incoming call push through MyFirebaseMessagingService, runs the
 * HeadsUpNotificationService that push started, and prints that service's foreground notification.
 * The backend is stopped as the last step.
 */
package com.jalnoria.akelbety;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.nio.file.Path;
import java.util.Map;

import backend.BackendStandIn;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * The start: the host's part around one run of the app under Robolectric, printing what the app
 * did. Run it with: mvn test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        // The backend listens on the port taken from Constants.BACKEND_URL, so the app's requests
        // reach it; its users are read from stubs/backend/users.tsv.
        BackendStandIn backend = new BackendStandIn(URI.create(Constants.BACKEND_URL).getPort(), Path.of("stubs/backend/users.tsv"));
        // Picasso takes its context from PicassoProvider, so the provider is set up before any
        // screen loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class);

        // The launcher opens MainActivity, which makes the engine and wires its channels.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher intent makes this the same start a user's tap would give; setup runs the
        // activity through to resumed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The Dart side starts a call from user 2 to user 1.
        BinaryMessenger dart = main.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        Object answer = dart.callFromDart(MainActivity.CallChannel, "startCall", Map.of(
                "apiKey", BackendStandIn.API_KEY, "sessionId", "example-session", "token", "T1-2-example-session",
                "fromUserId", "2", "fromUserFullName", "Omar Khalil", "fromUserImage", "Images/Users/2.png",
                "toUserId", "1", "toUserFullName", "Sara Haddad", "toUserImage", "Images/Users/1.png"));
        // Robolectric only records the intent MainActivity started, so the test builds
        // CallActivity from that recorded intent itself.
        Activity call = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        System.out.println("Dart got \"" + answer + "\" from the call channel; the app opened "
                + call.getLocalClassName() + " showing \"" + text(call, R.id.textView2) + "\", \""
                + text(call, R.id.textViewCalling) + "\"");

        // Firebase hands an incoming call push to the app.
        Bundle push = new Bundle();
        push.putString("type", "OpenTok_calling");
        push.putString("title", "Incoming call from Sara Haddad");
        push.putString("sessionId", "example-session-2");
        push.putString("userId", "1");
        push.putString("name", "Sara Haddad");
        push.putString("image", "Images/Users/1.png");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        // The messaging service only asks for a service start; the test takes that intent from the
        // application shadow and runs it by hand with create and startCommand.
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        HeadsUpNotificationService service = Robolectric.buildService(HeadsUpNotificationService.class, started)
                .create().startCommand(0, 1).get();
        // The notification read here is the one the service passed to startForeground.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        System.out.println("Push " + push.getString("type") + " started " + started.getComponent().getShortClassName()
                + ", which shows the notification \"" + shown.extras.getString(Notification.EXTRA_TITLE)
                + "\" on channel \"" + shown.getChannelId() + "\"");
        backend.stop();
    }

    /**
     * The view under id must be a TextView, or the cast throws ClassCastException.
     */
    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
