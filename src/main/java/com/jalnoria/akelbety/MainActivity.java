/*
 * Hosts the Flutter UI and links it to native code through method channels created in
 * configureFlutterEngine. Two channels only carry native-to-Dart events, and static methods reach
 * them through static fields. Three channels take calls from Dart: one stores or removes the auth
 * token in shared preferences, one drives a single MediaPlayer, and one starts CallActivity. The
 * audio helpers share player, thisPlayerId and audioManager, and onStop releases them.
 */
package com.jalnoria.akelbety;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {

    /**
     * Each channel name is this prefix plus a suffix, e.g. "com.jalnoria.akelbety/audio". The Dart
     * side must use exactly the same strings.
     */
    public static final String channelPrefix = "com.jalnoria.akelbety/";
    public static final String newMsgChannel = channelPrefix + "newMsg";
    public static final String NewOrderChannel = channelPrefix + "newOrder";
    public static final String SharedPrefChannel = channelPrefix + "sharedPref";
    public static final String AudioChannel = channelPrefix + "audio";
    public static final String CallChannel = channelPrefix + "call";

    /**
     * Static so the static notifier methods can reach them. Each configureFlutterEngine run
     * replaces them, so the latest engine's channels win.
     */
    static MethodChannel newMsg;
    static MethodChannel newOrder;
    /**
     * Null whenever no location is loaded or loading failed.
     */
    MediaPlayer player;

    /**
     * Media Player
     */

    AudioManager audioManager;
    /**
     * The location string the current player was created from. It is null when there is no player,
     * and init compares against it.
     */
    private String thisPlayerId;

    /**
     * A repeated request for the current location keeps the existing player. A first or different
     * location stops and releases the old player and creates a new one. A location that
     * MediaPlayer cannot open leaves no player.
     */
    private void init(String playerId) {
        // Example: play("a") then pause("a") reuses one player and keeps its position, while
        // play("b") releases the "a" player first.
        if (thisPlayerId == null || !thisPlayerId.equals(playerId)) {
            if (player != null) {
                if (player.isPlaying())
                    player.stop();
                player.release();
                player = null;
            }
        } else {
            return;
        }

        // MediaPlayer.create returns null when the location cannot be opened, which the next check
        // handles.
        player = MediaPlayer.create(this, Uri.parse(playerId));
        if (player == null) {
            // Also clears thisPlayerId, so a later request for the same location tries again
            // instead of returning early.
            stopPlayer();
            return;
        }
        // A finished track releases its player, so the next play of the same location creates a
        // fresh one from the start.
        player.setOnCompletionListener(mediaPlayer -> stopPlayer());
        thisPlayerId = playerId;

    }

    private void play() {
        // A null audioManager marks audio as not yet set up. stopPlayer resets it, so the first
        // play after each stop sets the alarm stream to full volume again.
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Flag 0 changes the volume without showing any volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }

        // Relies on handleAudioChannel having already rejected play when init left no player.
        player.start();

    }

    private void pause() {
        if (player != null) player.pause();
    }

    /**
     * Only acts on Android O and later. Older devices do nothing, yet the caller still reports
     * success.
     */
    private void seekTo(int position) {
        if (HeadsUpNotificationService.isOreo())
            player.seekTo(position, MediaPlayer.SEEK_CLOSEST_SYNC);

    }

    /**
     * Also resets audioManager, so the volume setup in play runs again next time.
     */
    private void stopPlayer() {
        if (player != null) player.release();
        thisPlayerId = null;
        player = null;
        audioManager = null;

    }


    /**
     * These three calls need configureFlutterEngine to have run first, because that is where the
     * channels are created. In a process that a push started without this screen, they do nothing.
     */
    static void callNewMsg() {
        if (newMsg != null) newMsg.invokeMethod("newMsg", "");
    }

    static void callNewOrder() {
        if (newOrder != null) newOrder.invokeMethod("newOrder", "");
    }

    static void callUpdateOrder() {
        if (newOrder != null) newOrder.invokeMethod("updateOrder", "");
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // onNewIntent here only calls the superclass.
        onNewIntent(getIntent());
        newMsg = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                newMsgChannel);
        newOrder = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                NewOrderChannel);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                SharedPrefChannel)
                .setMethodCallHandler(
                        (call, result) -> {
                            handleSharedPrefChannel(call, result);

                        }
                )
        ;
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                AudioChannel)
                .setMethodCallHandler(
                        (call, result) -> {
                            handleAudioChannel(call, result);

                        }
                )
        ;
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                CallChannel)
                .setMethodCallHandler(
                        (call, result) -> {
                            handleCallChannel(call, result);
                        }
                )

        ;

    }


    /**
     * Only storeToken and removeToken are acted on, and other methods answer notImplemented. The
     * stored "token" is later sent as the Bearer header by the call requests.
     */
    private void handleSharedPrefChannel(MethodCall call, MethodChannel.Result result) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        switch (call.method) {
            case "storeToken":
                myEdit.putString("token", call.argument("token"));
                myEdit.apply();
                result.success(null);
                break;
            case "removeToken":
                myEdit.remove("token");
                myEdit.apply();
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    private void handleAudioChannel(MethodCall call, MethodChannel.Result result) {
        // Every audio method first loads its "loc", including stop and pause, so a stop with a new
        // location creates a player and then releases it.
        init(call.argument("loc"));
        // Pause and stop tolerate a missing player, so only play and seekTo report an error.
        if (player == null && (call.method.equals("play") || call.method.equals("seekTo"))) {
            result.error("loc", "MediaPlayer cannot open " + call.argument("loc"), null);
            return;
        }

        switch (call.method) {
            case "play":
                play();
                break;
            case "pause":
                pause();
                break;
            case "stop":
                stopPlayer();
                break;
            case "seekTo":
                // The "sec" argument is unboxed to int, so it must arrive as a non-null integer.
                seekTo(call.argument("sec"));
                break;
            default:
                result.notImplemented();
                return;
        }
        result.success(null);
    }

    private void handleCallChannel(MethodCall call, MethodChannel.Result result) {
        // Every method name on this channel opens CallActivity. The name is passed as the "method"
        // extra so CallActivity can tell the calls apart.
        Intent intent = new Intent(this, CallActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("apiKey", call.argument("apiKey"));
        bundle.putString("sessionId", call.argument("sessionId"));
        bundle.putString("token", call.argument("token"));
        bundle.putString("fromUserId", call.argument("fromUserId"));
        bundle.putString("fromUserFullName", call.argument("fromUserFullName"));
        bundle.putString("fromUserImage", call.argument("fromUserImage"));
        bundle.putString("toUserId", call.argument("toUserId"));
        bundle.putString("toUserFullName", call.argument("toUserFullName"));
        bundle.putString("toUserImage", call.argument("toUserImage"));
        bundle.putString("method", call.method);
        // Marks that this screen was opened by the calling user, unlike the incoming-call path.
        bundle.putBoolean("isDisplayInFromUser", true);

        intent.putExtras(bundle);
        startActivity(intent);
        // Answers once the activity is started, not when the call connects.
        result.success("");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    protected void onStop() {
        // Playback stops and the player is released whenever this screen is no longer visible.
        stopPlayer();
        super.onStop();
    }


}
