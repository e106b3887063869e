/*
 * Tests MainActivity's Flutter channels through the engine's BinaryMessenger: callFromDart invokes
 * a channel handler as Dart would, and receivedByDart records the calls the app makes to Dart.
 * Before each test, TestHost is started and MainActivity is launched. The tests cover channel
 * registration, the stored token that requests send as Bearer, the audio channel's single
 * MediaPlayer, and the call channel opening CallActivity. That screen ends the call when reject is
 * pressed or when the cancel time passes. The last test checks that news pushes are passed on to
 * Dart.
 */
package com.jalnoria.akelbety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so the audio test can stop the activity and check that the player is released.
     */
    ActivityController<MainActivity> activity;
    MainActivity main;
    BinaryMessenger dart;

    @Before
    public void launch() throws Exception {
        TestHost.start();
        // setup runs the activity to resumed, by which point its channels are registered on the
        // engine.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        main = activity.get();
        dart = main.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @After
    public void stop() {
        TestHost.stop();
    }

    @Test
    public void launchWiresTheChannels() {
        assertTrue(dart.hasHandler("com.jalnoria.akelbety/sharedPref"));
        assertTrue(dart.hasHandler("com.jalnoria.akelbety/audio"));
        assertTrue(dart.hasHandler("com.jalnoria.akelbety/call"));
        // These static calls reach the engine of the activity launched above.
        MainActivity.callNewMsg();
        MainActivity.callNewOrder();
        assertEquals("newMsg", dart.receivedByDart.get("com.jalnoria.akelbety/newMsg").get(0).method);
        assertEquals("newOrder", dart.receivedByDart.get("com.jalnoria.akelbety/newOrder").get(0).method);
    }

    Object dartCalls(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Keys and values alternate; ("sec", 1500) puts the Integer 1500 under "sec".
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return dart.callFromDart(channel, method, arguments);
    }

    @Test
    public void tokenIsKeptAndSentAsBearer() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        dartCalls(MainActivity.SharedPrefChannel, "storeToken", "token", "token-omar");
        // An unknown method throws UnsupportedOperationException and leaves the stored token
        // unchanged.
        assertThrows(UnsupportedOperationException.class,
                () -> dartCalls(MainActivity.SharedPrefChannel, "other", "token", "token-lina"));
        assertEquals("token-omar", prefs.getString("token", null));
        // rejectCall reads the token from default preferences, so the token stored above appears
        // as Bearer.
        IncomingCallActivity.rejectCall("1", main);
        assertEquals("/Api/OpenToks/RejectCall?callWithUserId=1 Bearer token-omar", TestHost.nextRequest());

        dartCalls(MainActivity.SharedPrefChannel, "removeToken");
        assertFalse(prefs.contains("token"));
        IncomingCallActivity.rejectCall("1", main);
        // With no token stored, nothing follows "Bearer", so the request is trimmed before
        // comparing.
        assertEquals("/Api/OpenToks/RejectCall?callWithUserId=1 Bearer", TestHost.nextRequest().trim());
        // Waits until the backend has recorded the rejection before the test ends.
        TestHost.idleUntil(() -> TestHost.backend.rejections.size() == 1);
    }

    @Test
    public void audioChannelDrivesOnePlayerPerLocation() {
        String first = "file:///music/first.mp3", second = "file:///music/second.mp3", missing = "file:///music/missing.mp3";
        for (String loc : new String[]{first, second}) {
            // Each location is given a 60-second duration and a preparation delay of 0; the
            // missing location throws IOException when it is set as a data source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(loc)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        }
        ShadowMediaPlayer.addException(DataSource.toDataSource(main, Uri.parse(missing)), new IOException("no such file"));
        dartCalls(MainActivity.AudioChannel, "play", "loc", first);
        MediaPlayer player = main.player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        dartCalls(MainActivity.AudioChannel, "pause", "loc", first);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        // After the looper runs the seek, a "sec" of 1500 shows as position 1500.
        dartCalls(MainActivity.AudioChannel, "seekTo", "loc", first, "sec", 1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player.getCurrentPosition());
        // Pause and seek on the same location keep the same player.
        assertSame(player, main.player);

        dartCalls(MainActivity.AudioChannel, "play", "loc", second);
        // Playing a new location replaces the player.
        assertNotSame(player, main.player);
        player = main.player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        dartCalls(MainActivity.AudioChannel, "stop", "loc", second);
        // Stop releases the player (state END) and clears the field.
        assertNull(main.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        dartCalls(MainActivity.AudioChannel, "play", "loc", first);
        player = main.player;
        // Completion also releases the player and clears the field.
        shadowOf(player).invokeCompletionListener();
        assertNull(main.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        dartCalls(MainActivity.AudioChannel, "play", "loc", first);
        // A location that fails throws IllegalStateException, and afterwards no player is kept,
        // not even the one that was playing.
        assertThrows(IllegalStateException.class, () -> dartCalls(MainActivity.AudioChannel, "play", "loc", missing));
        assertNull(main.player);
        dartCalls(MainActivity.AudioChannel, "play", "loc", first);
        player = main.player;
        // Stopping the activity releases the player that is playing.
        activity.stop();
        assertNull(main.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    CallActivity startCall() {
        dartCalls(MainActivity.SharedPrefChannel, "storeToken", "token", "token-omar");
        // The call method answers Dart with an empty string and starts CallActivity.
        assertEquals("", dartCalls(MainActivity.CallChannel, "call", "apiKey", "k", "sessionId", "s4", "token", "t",
                "fromUserId", "2", "fromUserFullName", "Omar Khalil", "fromUserImage", "Images/Users/2.png",
                "toUserId", "1", "toUserFullName", "Sara Haddad", "toUserImage", "Images/Users/1.png"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CallActivity.class, started).setup().get();
    }

    @Test
    public void callChannelOpensTheCallScreenWhoseRejectEndsTheCall() throws Exception {
        CallActivity call = startCall();
        assertEquals("Sara Haddad", TestHost.text(call, R.id.textView2));
        call.findViewById(R.id.rejectCallButton).performClick();
        assertTrue(call.isFinishing());
        assertEquals("/Api/OpenToks/RejectCall?callWithUserId=1 Bearer token-omar", TestHost.nextRequest());
        TestHost.idleUntil(() -> TestHost.backend.rejections.contains("2 rejected 1"));

        // After a reject, running the clock to the cancel time sends no second RejectCall within
        // 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.CANCEL_TIME_MS));
        assertNull(TestHost.backend.requests.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void unansweredCallEndsAfterTheCancelTime() throws Exception {
        CallActivity call = startCall();
        // 100 ms before Constants.CANCEL_TIME_MS the screen is still open; at the cancel time it
        // finishes and sends RejectCall.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.CANCEL_TIME_MS - 100));
        assertFalse(call.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(call.isFinishing());
        assertEquals("/Api/OpenToks/RejectCall?callWithUserId=1 Bearer token-omar", TestHost.nextRequest());
    }

    @Test
    public void newsPushesReachTheDartSide() {
        // Each push type is delivered straight to a new service start, without Firebase.
        for (String type : new String[]{"Chat", "Order", "Order_Update"}) {
            Intent push = new Intent(main, HeadsUpNotificationService.class).putExtra("type", type);
            Robolectric.buildService(HeadsUpNotificationService.class, push).create().startCommand(0, 1);
        }
        assertEquals("newMsg", dart.receivedByDart.get(MainActivity.newMsgChannel).get(0).method);
        // Order and Order_Update go to the same channel, in the order they were pushed: newOrder,
        // then updateOrder.
        List<MethodCall> orders = dart.receivedByDart.get(MainActivity.NewOrderChannel);
        assertEquals("newOrder", orders.get(0).method);
        assertEquals("updateOrder", orders.get(1).method);
    }
}
