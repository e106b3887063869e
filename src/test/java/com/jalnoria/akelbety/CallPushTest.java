/*
 * Tests the push path from Firebase to the screens. A push Bundle is wrapped in a RemoteMessage
 * and given to MyFirebaseMessagingService, which asks for HeadsUpNotificationService with the push
 * fields as extras. The test takes that intent from the application shadow, runs the service by
 * hand, and inspects its foreground notification and the IncomingCallActivity behind that
 * notification's full-screen intent. The helpers build on one another: bundle, then pushed, then
 * push, then pushCallFromOmar, then openIncomingCall. TestHost is started before each test and
 * stopped after it; its backend records the accept and reject requests, and TestHost.nextRequest
 * reads them back.
 */
package com.jalnoria.akelbety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;

import backend.BackendStandIn;

/** Pushes through MyFirebaseMessagingService, the call notification and the incoming call screen. */
@RunWith(RobolectricTestRunner.class)
public class CallPushTest {
    /**
     * The application's shadow records every service and activity start that the tests check.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the helpers that push a call, so later steps can wait until this service leaves the
     * foreground.
     */
    HeadsUpNotificationService service;

    @Before
    public void start() throws Exception {
        TestHost.start();
    }

    @After
    public void stop() {
        TestHost.stop();
    }

    /**
     * Reads the arguments two at a time as key and value; ("type", "Chat", "body", "hi") gives
     * type=Chat and body=hi. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    static Bundle bundle(String... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) b.putString(keysAndValues[i], keysAndValues[i + 1]);
        return b;
    }

    /** Firebase hands the push to the app; returns the service start that the app asked for. */
    Intent pushed(String... keysAndValues) {
        // Returns the next service start the app recorded, or null if this push started no
        // service.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle(keysAndValues)));
        return shadowOf(app).getNextStartedService();
    }

    /** The host runs the service that the pushed app starts. */
    HeadsUpNotificationService push(String... keysAndValues) {
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1, as the system would
        // for a first start.
        return Robolectric.buildService(HeadsUpNotificationService.class, pushed(keysAndValues)).create().startCommand(0, 1).get();
    }

    /**
     * Caller Omar (user 2) in session s1; the call push carries every field that the notification
     * and the incoming screen read.
     */
    HeadsUpNotificationService pushCallFromOmar() {
        return push("type", "OpenTok_calling", "title", "Omar is calling", "sessionId", "s1",
                "userId", "2", "name", "Omar Khalil", "image", "Images/Users/2.png");
    }

    /**
     * The caller's waiting screen for a call to user 2, used to check that later pushes finish it.
     */
    static Activity openCallActivity() {
        CallObject call = new CallObject();
        call.toUserId = "2";
        call.isDisplayInFromUser = true;
        Intent intent = new Intent().putExtras(CallObject.toBundle(call));
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    /**
     * The token goes into default preferences first, because the accept and reject requests send
     * it as the Bearer value.
     */
    IncomingCallActivity openIncomingCall(String token) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", token).commit();
        service = pushCallFromOmar();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Robolectric does not launch full-screen intents, so the intent saved inside the
        // PendingIntent is opened directly.
        Intent fullScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(IncomingCallActivity.class, fullScreen).setup().get();
    }

    @Test
    public void pushReachesTheServiceWithItsExtras() {
        // A Chat push still starts the service, and the push keys arrive as string extras.
        Intent started = pushed("type", "Chat", "body", "hi");
        assertEquals(HeadsUpNotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals("Chat", started.getStringExtra("type"));
        assertEquals("hi", started.getStringExtra("body"));
    }

    @Test
    public void incomingCallPostsTheCallNotificationInTheForeground() {
        Activity openCall = openCallActivity();
        service = pushCallFromOmar();
        // An incoming call push finishes a CallActivity that is already open.
        assertTrue(openCall.isFinishing());

        ShadowService shadow = shadowOf(service);
        Notification notification = shadow.getLastForegroundNotification();
        // The call notification runs in the foreground under id 320 on a high-importance "Call
        // Channel".
        assertEquals(320, shadow.getLastForegroundNotificationId());
        assertEquals("Call Channel", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                app.getSystemService(NotificationManager.class).getNotificationChannel("Call Channel").getImportance());
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        assertEquals("Omar is calling", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent fullScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals("2", fullScreen.getStringExtra("fromUserId"));
        assertEquals("Omar Khalil", fullScreen.getStringExtra("fromUserFullName"));
        assertEquals("s1", fullScreen.getStringExtra("sessionId"));

        // At 19 seconds, still under the 20-second limit, the notification is still up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(shadow.isForegroundStopped());
        // A newer call on the running service keeps its notification for its own 20 seconds.
        service.onStartCommand(pushed("type", "OpenTok_calling", "title", "Lina is calling", "userId", "3",
                "name", "Lina Farouk"), 0, 2);
        // Counted from the second start, 19 seconds keeps it up and 20 seconds ends it (38 and 39
        // seconds after the first), so each new call restarts the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(shadow.isForegroundStopped());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void pushesThatDoNothing() {
        // A call push without name and image puts up no foreground notification.
        assertNull(shadowOf(push("type", "OpenTok_calling", "title", "t", "sessionId", "s", "userId", "2"))
                .getLastForegroundNotification());
        // An accepting push with no call screen open, and a push of unknown type, open nothing.
        push("type", "OpenTok_accepting", "sessionId", "s", "token", "t");
        push("type", "Unknown");
        // A process that a push started has no Flutter screen to tell of news.
        MainActivity.newMsg = MainActivity.newOrder = null;
        // With both static fields null, Chat and Order pushes must not throw.
        push("type", "Chat");
        push("type", "Order");
        // None of the pushes above started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void acceptOpensTheInCallScreenWithTheAnswer() throws Exception {
        IncomingCallActivity incoming = openIncomingCall("token-sara");
        // textView2 on the incoming screen shows the caller's full name.
        assertEquals("Omar Khalil", TestHost.text(incoming, R.id.textView2));
        incoming.findViewById(R.id.acceptCallButton).performClick();
        assertTrue(incoming.isFinishing());
        // Accept sends the caller id, the session and isVideoCall=false, with the stored token as
        // Bearer; nextRequest gives the path with its query, then the authorization header.
        assertEquals("/Api/OpenToks/AcceptCall?callFromUserId=2&sessionId=s1&isVideoCall=false Bearer token-sara",
                TestHost.nextRequest());
        // A one-slot array lets the lambda keep the intent it polled.
        Intent[] inCall = {null};
        // InCallActivity starts only after the backend answers AcceptCall, away from the click, so
        // the looper is idled until the start shows up.
        TestHost.idleUntil(() -> (inCall[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(InCallActivity.class.getName(), inCall[0].getComponent().getClassName());
        assertEquals(BackendStandIn.API_KEY, inCall[0].getStringExtra("apiKey"));
        assertEquals("s1", inCall[0].getStringExtra("sessionId"));
        // The token comes from the backend's answer for user 1 in session s1, not from the push.
        assertEquals("T1-1-s1", inCall[0].getStringExtra("token"));
        assertEquals("Omar Khalil", inCall[0].getStringExtra("fromUserFullName"));
        // Once the call is answered, the service leaves the foreground.
        TestHost.idleUntil(shadowOf(service)::isForegroundStopped);
    }

    @Test
    public void rejectTellsTheBackendWhoRejectedTheCaller() throws Exception {
        IncomingCallActivity incoming = openIncomingCall("token-sara");
        incoming.findViewById(R.id.rejectCallButton).performClick();
        assertTrue(incoming.isFinishing());
        assertEquals("/Api/OpenToks/RejectCall?callWithUserId=2 Bearer token-sara", TestHost.nextRequest());
        // The token belongs to Sara (user 1), so the backend records that 1 rejected the caller 2.
        TestHost.idleUntil(() -> TestHost.backend.rejections.contains("1 rejected 2"));
        TestHost.idleUntil(shadowOf(service)::isForegroundStopped);
    }

    @Test
    public void acceptWithoutAUsableAnswerOpensNothing() throws Exception {
        // The backend has no user for token-unknown, so this accept gets no usable answer.
        openIncomingCall("token-unknown").findViewById(R.id.acceptCallButton).performClick();
        assertTrue(TestHost.nextRequest().endsWith("Bearer token-unknown"));
        TestHost.settle();

        // The backend is swapped for a server on the same port that answers 200 with the body
        // "OK", which is not JSON.
        TestHost.backend.stop();
        HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                URI.create(Constants.BACKEND_URL).getPort()), 0);
        notJson.createContext("/", exchange -> {
            // The content length of 2 matches the two bytes of "OK".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        notJson.start();
        try {
            openIncomingCall("token-sara").findViewById(R.id.acceptCallButton).performClick();
            TestHost.settle();
        } finally {
            notJson.stop(0);
            TestHost.start();
        }
        // Neither the unknown token nor the non-JSON answer started InCallActivity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void acceptedByTheOtherSideOpensTheInCallScreen() {
        Activity calling = openCallActivity();
        // The other side accepted: the waiting CallActivity finishes, and InCallActivity opens
        // with the push's session and names.
        push("type", "OpenTok_accepting", "apiKey", "k", "sessionId", "s8", "token", "t", "fromUserId", "1",
                "toUserId", "2", "toUserFullName", "Omar Khalil");
        assertTrue(calling.isFinishing());
        Intent inCall = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertEquals("s8", inCall.getStringExtra("sessionId"));
        assertEquals("Omar Khalil", inCall.getStringExtra("toUserFullName"));
    }

    @Test
    public void rejectedByTheOtherSideClosesTheCallScreens() {
        Activity calling = openCallActivity();
        // A CallObject with no fields set is enough to open InCallActivity.
        Intent intent = new Intent().putExtras(CallObject.toBundle(new CallObject()));
        Activity inCall = Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
        // A rejected push carries no fields and closes both the waiting screen and the in-call
        // screen.
        push("type", "OpenTok_rejected");
        assertTrue(calling.isFinishing());
        assertTrue(inCall.isFinishing());
    }
}
