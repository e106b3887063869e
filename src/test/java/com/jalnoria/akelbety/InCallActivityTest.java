/*
 * Tests InCallActivity on the OpenTok classes, with this test class as the other party's
 * SessionListener. otherPartyJoins connects a second Session to the same session id, and
 * onConnected publishes from it, which gives the screen a stream to subscribe to. Before each
 * test, TestHost is started, the static call state in OpenTokShared is cleared, a proximity sensor
 * is added and Sara's token is stored. open then builds the screen from a CallObject with a new
 * session id. The tests cover connecting with audio only, the clock starting when the other stream
 * arrives, the permission request, mute and speaker, the proximity wake lock, and every way of
 * leaving the call.
 */
package com.jalnoria.akelbety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Chronometer;

import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import backend.BackendStandIn;

/** The in-call screen over the OpenTok stand-in; this test also plays the other party's session. */
@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest implements Session.SessionListener {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * This sensor is added to the shadow sensor manager in start; the proximity helper sends
     * events from it.
     */
    Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    ShadowSensorManager sensors;
    String sessionId;
    /**
     * Static, so each open within one class load gets a new session id: s1, s2 and so on.
     */
    static int calls;
    /**
     * Kept so a test can drive the lifecycle, as the "leaving the screen" exit does with pause and
     * stop.
     */
    ActivityController<InCallActivity> controller;
    InCallActivity activity;
    /**
     * The other party's session and publisher; the "stream dropped" exit unpublishes this
     * publisher.
     */
    Session other;
    Publisher otherPublisher;

    @Before
    public void start() throws Exception {
        TestHost.start();
        // As in a new process: the app keeps its call state in static fields.
        OpenTokShared.openTokSession = null;
        // The connected flag, the publisher and the subscriber are cleared together with the
        // session, so nothing from an earlier test remains.
        OpenTokShared.openTokSessionIsConnected = false;
        OpenTokShared.openTokPublisher = null;
        OpenTokShared.openTokSubscriber = null;
        // The shadow manager lets the test add sensors, check registered listeners and send events
        // to them.
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(proximity);
        // Sara's token, which RejectCall sends as Bearer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "token-sara").commit();
    }

    @After
    public void stop() {
        TestHost.stop();
    }

    /** Opens the screen for a call from Omar (2) to Sara (1), as the answer to AcceptCall does. */
    void open(String token) {
        CallObject call = new CallObject();
        call.apiKey = BackendStandIn.API_KEY;
        // The pre-increment makes the first id s1; the id is also kept in the field so
        // otherPartyJoins joins the same session.
        call.sessionId = sessionId = "s" + ++calls;
        call.token = token;
        call.fromUserId = "2";
        call.fromUserFullName = "Omar Khalil";
        call.toUserId = "1";
        // setup runs the activity through to resumed.
        controller = Robolectric.buildActivity(InCallActivity.class, new Intent().putExtras(CallObject.toBundle(call))).setup();
        activity = controller.get();
    }

    void openWithPermission() {
        // With the permission granted before opening, no permission result has to be delivered.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open("T1-1-s");
    }

    /** Omar's side joins the same session and publishes. */
    void otherPartyJoins() {
        // Connects with user 2's token T1-2-s to the screen's session.
        other = new Session.Builder(app, BackendStandIn.API_KEY, sessionId).build();
        other.setSessionListener(this);
        other.connect("T1-2-s");
        // Idling the main looper runs the connect callback and the publish before this method
        // returns.
        idle();
    }

    /**
     * Publishing on connect makes the screen receive the other party's stream.
     */
    @Override
    public void onConnected(Session session) {
        otherPublisher = new Publisher.Builder(app).build();
        session.publish(otherPublisher);
    }

    @Override
    public void onDisconnected(Session session) {
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
    }

    @Override
    public void onError(Session session, OpentokError error) {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a one-value proximity event: 0 stands for near, as when the phone is at the ear, and 5
     * for far. The timestamp is fixed at 1.
     */
    void proximity(float value) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[]{value}).setTimestamp(1).build());
    }

    /**
     * The button background must be a ColorDrawable, or the cast throws.
     */
    int color(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void callConnectsPublishesAudioAndStartsTheClockWithTheOtherParty() {
        openWithPermission();
        idle();
        // The call publishes audio only, with video off.
        assertFalse(OpenTokShared.openTokPublisher.getPublishVideo());
        assertEquals(activity.getString(R.string.connecting), TestHost.text(activity, R.id.textViewCalling));
        Chronometer clock = activity.findViewById(R.id.chronometer);
        assertEquals(View.INVISIBLE, clock.getVisibility());

        otherPartyJoins();
        // The screen has subscribed to the other party's stream.
        assertNotNull(OpenTokShared.openTokSubscriber.getStream());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewCalling).getVisibility());
        assertEquals(View.VISIBLE, clock.getVisibility());
        // The window manager's part, which Robolectric leaves out: the window becomes visible.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // After 3.5 seconds the chronometer shows whole seconds, 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00:03", clock.getText().toString());
    }

    @Test
    public void audioPermissionIsAskedForAndARefusalEndsTheCall() throws Exception {
        open("T1-1-s");
        // The screen asks with request code 1, and the same code is passed back to it.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Mute tapped while the screen still shows connecting holds once the publisher exists.
        activity.findViewById(R.id.muteCallButton).performClick();
        // Idling lets the session connect and the publisher be made, and the earlier mute then
        // applies to that publisher.
        idle();
        assertTrue(OpenTokShared.openTokSessionIsConnected);
        assertFalse(OpenTokShared.openTokPublisher.getPublishAudio());
        activity.findViewById(R.id.rejectCallButton).performClick();
        // Reads the RejectCall from this hang-up, so the checks in the loop below see only their
        // own requests.
        TestHost.nextRequest();
        idle();

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Both an explicit denial and an empty result array end the call: the screen finishes and
        // sends RejectCall.
        for (int[] result : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            // settle lets earlier work finish, and clearing the queue drops requests from the
            // previous open.
            TestHost.settle();
            TestHost.backend.requests.clear();
            open("T1-1-s");
            activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, result);
            assertTrue(activity.isFinishing());
            assertEquals("/Api/OpenToks/RejectCall?callWithUserId=2 Bearer token-sara", TestHost.nextRequest());
        }
    }

    @Test
    public void muteAndSpeakerToggle() {
        openWithPermission();
        idle();
        // A button shows the app color when its feature is off and grey when it is on.
        int appColor = Color.parseColor("#DF2F50"), grey = Color.parseColor("#DDDDDD");
        activity.findViewById(R.id.muteCallButton).performClick();
        assertFalse(OpenTokShared.openTokPublisher.getPublishAudio());
        assertEquals(grey, color(R.id.muteCallButton));
        activity.findViewById(R.id.muteCallButton).performClick();
        assertTrue(OpenTokShared.openTokPublisher.getPublishAudio());
        assertEquals(appColor, color(R.id.muteCallButton));

        activity.findViewById(R.id.speakerButton).performClick();
        // The speaker button switches the output mode of OpenTok's shared audio device.
        assertEquals(BaseAudioDevice.OutputMode.SpeakerPhone, AudioDeviceManager.getAudioDevice().getOutputMode());
        assertEquals(grey, color(R.id.speakerButton));
        activity.findViewById(R.id.speakerButton).performClick();
        assertEquals(BaseAudioDevice.OutputMode.Handset, AudioDeviceManager.getAudioDevice().getOutputMode());
        assertEquals(appColor, color(R.id.speakerButton));
    }

    @Test
    public void proximityTurnsTheScreenOffOnlyOnTheEarpiece() {
        openWithPermission();
        // A near reading takes the wake lock and a far reading releases it.
        proximity(0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        proximity(5);
        assertFalse(lock.isHeld());

        activity.findViewById(R.id.speakerButton).performClick();
        // With the speaker on, a near reading no longer takes the wake lock.
        proximity(0);
        assertFalse(lock.isHeld());
    }

    @Test
    public void everyWayOutEndsTheCall() throws Exception {
        // The LinkedHashMap runs the exits in the order they were put in; the null entry stands
        // for the session error, which needs no action.
        Map<String, Runnable> exits = new LinkedHashMap<>();
        exits.put("hang-up", () -> activity.findViewById(R.id.rejectCallButton).performClick());
        exits.put("stream dropped", () -> other.unpublish(otherPublisher));
        exits.put("disconnect", () -> OpenTokShared.openTokSession.disconnect());
        exits.put("leaving the screen", () -> controller.pause().stop());
        exits.put("session error", null);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        for (Map.Entry<String, Runnable> exit : exits.entrySet()) {
            TestHost.settle();
            TestHost.backend.requests.clear();
            // An empty token makes the session fail with an error, so for that exit the other
            // party never joins.
            open(exit.getValue() == null ? "" : "T1-1-s");
            // The listener and wake lock of this open are taken now, so the checks after the exit
            // can see that they were released.
            SensorEventListener listener = activity.proximitySensorEventListener;
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            if (exit.getValue() != null) {
                otherPartyJoins();
                proximity(0);
                assertTrue(lock.isHeld());
                exit.getValue().run();
            }
            // Idling runs the disconnect and teardown callbacks that the exit set off.
            idle();
            String way = exit.getKey();
            assertFalse(way, sensors.hasListener(listener));
            assertFalse(way, lock.isHeld());
            assertFalse(way, OpenTokShared.openTokSessionIsConnected);
            assertTrue(way, activity.isFinishing());
            assertFalse(way, HeadsUpNotificationService.inCallActivityRunning);
            assertFalse(way, OpenTokShared.openTokListeners.contains(activity));
            // Every way out sends RejectCall naming the caller, user 2, with Sara's token.
            assertEquals(way, "/Api/OpenToks/RejectCall?callWithUserId=2 Bearer token-sara", TestHost.nextRequest());
        }
    }
}
