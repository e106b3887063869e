/*
 * Runs a connected voice call. It reads the call from the intent, gets the record-audio
 * permission, joins the OpenTok session through OpenTokShared, publishes audio only and subscribes
 * to the remote stream. The call timer starts once the own connection and a remote stream both
 * exist. The proximity sensor drives a proximity wake lock that turns the screen off near the ear
 * unless the speaker or a headset is in use. A disconnect, dropped stream, error, denied
 * permission, reject tap, onStop or onDestroy all lead to endCall.
 */
package com.jalnoria.akelbety;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

public class InCallActivity extends Activity implements OpenTokShared.OpenTokListener {
    /**
     * connected is set when the own session connects and toConnected when a remote stream arrives.
     * setChronometer needs both.
     */
    private boolean connected = false;
    private boolean toConnected = false;
    private Chronometer simpleChronometer;
    private TextView callingTextView;
    public CallObject callObj = new CallObject();
    final String audioPermission = Manifest.permission.RECORD_AUDIO;
    PowerManager mPowerManager;
    PowerManager.WakeLock mWakeLock;
    /**
     * This default is kept if the reflection in onCreate fails.
     */
    int powerValue = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    private boolean isMuted = false;
    ImageButton muteButton;
    AudioManager audioManager;
    private boolean isSpeakerOn = false;
    ImageButton speakerButton;
    int appColor = Color.parseColor("#DF2F50");
    int grey = Color.parseColor("#DDDDDD");
    SensorManager sensorManager;
    Sensor proximitySensor;
    SensorEventListener proximitySensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // A reading of 0 means the object is at the sensor, so the proximity lock is
                // taken. Any other reading lets it go.
                if (event.values[0] == 0) {
                    sleepScreen(true);
                } else {
                    sleepScreen(false);
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering here lets HeadsUpNotificationService.endInCallActivity finish this screen.
        HeadsUpNotificationService.inCallActivityRunning = true;
        HeadsUpNotificationService.inCallActivityCtx = this;
        super.onCreate(savedInstanceState);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // On devices without a proximity sensor, proximitySensor is null and no events arrive.
        // endCall unregisters the listener.
        sensorManager.registerListener(proximitySensorEventListener, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        try {
            // Any failure is ignored and powerValue keeps PROXIMITY_SCREEN_OFF_WAKE_LOCK.
            Field field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            powerValue = field.getInt(null);
        }catch (Throwable ignored){}
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is created unheld. Only sleepScreen acquires it, and sleepScreen or
        // endCall releases it.
        mWakeLock = mPowerManager.newWakeLock(powerValue, getLocalClassName());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        callObj = CallObject.fromServerIntent(getIntent());
        setContentView(R.layout.activity_call);
        TextView userTextView = findViewById(R.id.textView2);
        userTextView.setText(callObj.isDisplayInFromUser?callObj.toUserFullName:callObj.fromUserFullName);
        ImageView imageView = findViewById(R.id.imageView);
        Picasso.get().load(Constants.GLOBAL_URL+(callObj.isDisplayInFromUser?callObj.toUserImage:callObj.fromUserImage)).into(imageView);
        ImageButton rejectButton = findViewById(R.id.rejectCallButton);
        muteButton = findViewById(R.id.muteCallButton);
        speakerButton = findViewById(R.id.speakerButton);
        rejectButton.setBackgroundColor(appColor);
        muteButton.setBackgroundColor(appColor);
        speakerButton.setBackgroundColor(appColor);

        rejectButton.setOnClickListener(v -> endCall());
        muteButton.setOnClickListener(v -> muteCall());
        speakerButton.setOnClickListener(v -> changeSpeaker());
        findViewById(R.id.myLa).setBackgroundColor(appColor);

        callingTextView = findViewById(R.id.textViewCalling);
        callingTextView.setText(R.string.connecting);
        callingTextView.setVisibility(View.VISIBLE);
        // connect runs last because the session callbacks use callObj and callingTextView, which
        // are set above.
        connect();
    }

    /**
     * It reads the AudioManager of the activity registered in HeadsUpNotificationService. Below
     * API 23 it checks the wired and Bluetooth flags. From API 23 it scans the output devices and
     * returns true on the first wired or Bluetooth headphone type.
     */
    private boolean isHeadsetOn()
    {
        AudioManager audioManager = (AudioManager)HeadsUpNotificationService.inCallActivityCtx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }

        //if at least one device is connected no need to check other devices
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn();
        } else
        {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device: devices) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                {
                    return true;
                }
            }
        }
        return false;
    }

    protected void sleepScreen(boolean keep){
        // While the speaker or a headset is on, the lock is neither taken nor released. A lock
        // held before the switch stays held until a later event with both off, or until endCall.
        if(!isSpeakerOn && !isHeadsetOn()){
            if(keep){
                if(!mWakeLock.isHeld())
                    mWakeLock.acquire();
            }else{
                if(mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }

        }
    }

    /**
     * The null check makes the timer start once, on whichever of onConnected and onStreamReceived
     * comes second. For example, onConnected sets connected while toConnected is still false and
     * nothing happens; onStreamReceived then sets toConnected and starts the timer from zero.
     */
    private void setChronometer(){
        if(simpleChronometer == null) {
            if (connected && toConnected) {
                callingTextView.setVisibility(View.INVISIBLE);
                simpleChronometer = findViewById(R.id.chronometer);
                simpleChronometer.setVisibility(View.VISIBLE);
                simpleChronometer.setBase(SystemClock.elapsedRealtime());
                simpleChronometer.start();
            }
        }
    }
    /**
     * This only installs the listener on OpenTokShared.openTokSession. connect calls it right
     * after connectToSession and addOpenTokListener.
     */
    private void acceptCall(){
        Session.SessionListener sessionHandler = new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                // Video is off, and audio follows isMuted, so a mute tapped before the connection
                // still applies.
                OpenTokShared.openTokPublisher = new Publisher.Builder(getApplicationContext()).build();
                OpenTokShared.openTokPublisher.setPublishVideo(false);
                OpenTokShared.openTokPublisher.setPublishAudio(!isMuted);
                OpenTokShared.openTokSessionIsConnected = true;
                if (OpenTokShared.openTokPublisher != null) {
                    session.publish(OpenTokShared.openTokPublisher);
                }
                connected = true;
                setChronometer();
            }

            @Override
            public void onDisconnected(Session session) {
                endCall();
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                // Output is set whenever a stream arrives, to the speaker when isSpeakerOn, else to
                // the earpiece.
                AudioDeviceManager.getAudioDevice().setOutputMode(isSpeakerOn?BaseAudioDevice.OutputMode.SpeakerPhone:BaseAudioDevice.OutputMode.Handset);
                // After subscribing, every registered OpenTokShared listener is told, including
                // this activity, whose subscriberConnected does nothing.
                OpenTokShared.openTokSubscriber = new Subscriber.Builder(OpenTokShared.openTokSessionContext, stream).build();
                OpenTokShared.openTokSubscriber.setSubscribeToAudio(true);
                session.subscribe(OpenTokShared.openTokSubscriber);
                for (OpenTokShared.OpenTokListener listener : OpenTokShared.openTokListeners) {
                    listener.subscriberConnected();
                }
                toConnected = true;
                setChronometer();
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                endCall();
            }

            @Override
            public void onError(Session session, OpentokError opentokError) {
                endCall();
            }
        };
        OpenTokShared.openTokSession.setSessionListener(sessionHandler);
    }
    private void connect(){
        if(ContextCompat.checkSelfPermission(this, audioPermission) == PackageManager.PERMISSION_GRANTED){
            // These flags let the call screen show over the lock screen and turn the display on.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            OpenTokShared.getInstance().connectToSession(this,callObj.apiKey,callObj.sessionId,callObj.token);
            OpenTokShared.getInstance().addOpenTokListener(this);
            acceptCall();
        }else {
            // Request code 1. onRequestPermissionsResult calls connect again when permission is
            // granted.
            ActivityCompat.requestPermissions(this, new String[]{audioPermission}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, from an interrupted request, ends the call just like a denial.
        if(grantResults.length > 0){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                connect();
            } else {
                endCall();
            }
        }else{
            endCall();
        }
    }

    /**
     * This can run more than once, for example after a reject tap and again from onStop and
     * onDestroy. The null checks and the nulling below make later runs skip the sensor and
     * wake-lock steps. The disconnect, rejectCall and endCallInCallActivities steps run each time.
     */
    private void endCall(){
        if(sensorManager != null){
            // With no proximity sensor, the listener is unregistered from all sensors.
            if(proximitySensorEventListener != null){
                if(proximitySensor != null)
                    sensorManager.unregisterListener(proximitySensorEventListener, proximitySensor);
                else
                    sensorManager.unregisterListener(proximitySensorEventListener);
            }
        }
        if(mWakeLock != null){
            try {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            } catch (Throwable ignored) {}
        }

        audioManager = null;
        sensorManager = null;
        proximitySensorEventListener = null;
        proximitySensor = null;
        mWakeLock = null;
        OpenTokShared.getInstance().disconnectFromSession();
        OpenTokShared.openTokListeners.remove(this);
        // The other party's id is chosen by the same isDisplayInFromUser rule used for the name
        // and picture.
        IncomingCallActivity.rejectCall(callObj.isDisplayInFromUser?callObj.toUserId:callObj.fromUserId,this.getApplicationContext());
        HeadsUpNotificationService.endCallInCallActivities();
    }
    private void muteCall(){
        // Uses the old state before flipping: when not muted it passes false and stops sending
        // audio. Grey marks muted. Before the session connects there is no publisher yet;
        // onConnected builds it with the state set here.
        if(OpenTokShared.openTokPublisher != null)
            OpenTokShared.openTokPublisher.setPublishAudio(isMuted);
        muteButton.setBackgroundColor(isMuted?appColor:grey);
        isMuted = !isMuted;
    }
    /**
     * Toggles between the earpiece and the speakerphone. Grey marks the speaker as on. isSpeakerOn
     * is also read when a stream arrives and by sleepScreen.
     */
    private void changeSpeaker(){
        if(isSpeakerOn){
            AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.Handset);
        }else {
            AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.SpeakerPhone);
        }
        speakerButton.setBackgroundColor(isSpeakerOn?appColor:grey);
        isSpeakerOn = !isSpeakerOn;
    }
    @Override
    public void subscriberConnected() {

    }
    @Override
    protected void onStop() {
        // Leaving the screen ends the call, not just this activity.
        endCall();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        endCall();
        super.onDestroy();
    }
}
