/*
 * Keeps one process-wide OpenTok session in static fields, together with its publisher,
 * subscriber, context and call listeners. A lazily created singleton acts as the session listener.
 * connectToSession builds the session if none exists and connects. onConnected sets the connected
 * flag, and onDisconnected unpublishes and clears state through disconnectFromSession, which lets
 * the next connect build a new session.
 */
package com.jalnoria.akelbety;

import android.content.Context;

import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import java.util.ArrayList;
import java.util.List;

public class OpenTokShared implements Session.SessionListener {
    private static OpenTokShared instance;
    public static Session openTokSession;
    public static boolean openTokSessionIsConnected;
    public static List<OpenTokListener> openTokListeners = new ArrayList<>();

    public interface OpenTokListener {
        void subscriberConnected();
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized OpenTokShared getInstance() {
        if (instance == null) {
            instance = new OpenTokShared();
        }
        return instance;
    }


    public static Subscriber openTokSubscriber;
    public static Context openTokSessionContext;
    public static Publisher openTokPublisher;


    public void connectToSession(Context context, String apiKey, String sessionId, String token) {
        // Calls while connected are ignored. The flag is only set by onConnected, not when connect
        // is issued.
        if (!openTokSessionIsConnected) {
            openTokSessionContext = context;

            createSession(context, apiKey, sessionId);
            openTokSession.setSessionListener(this);
            openTokSession.connect(token);
        }
    }

    static void createSession(Context context, String apiKey, String sessionId) {
        // An existing session is reused, so a different apiKey or sessionId has no effect until
        // disconnectFromSession nulls it.
        if (openTokSession == null) {
            openTokSession = new Session.Builder(context, apiKey, sessionId).build();
        }
    }


    // Disconnect the session
    public void disconnectFromSession() {
        if (openTokSessionIsConnected && openTokSession != null) {
            openTokSession.disconnect();
            // Nulling the session makes the next connectToSession build a new one.
            openTokSession = null;
        }
        // The flag and publisher are cleared even when no session was connected.
        openTokSessionIsConnected = false;
        openTokPublisher = null;
    }


    /**
     * A listener added after a subscriber exists is notified immediately. A listener removes itself
     * from openTokListeners when its call ends.
     */
    public void addOpenTokListener(OpenTokListener openTokListener) {
        openTokListeners.add(openTokListener);
        if (openTokSubscriber != null)
            openTokListener.subscriberConnected();
    }


    @Override
    public void onConnected(Session session) {
        openTokSessionIsConnected = true;

    }

    @Override
    public void onDisconnected(Session session) {
        // Unpublishes while the publisher is still set, because disconnectFromSession nulls it
        // next.
        session.unpublish(openTokPublisher);
        disconnectFromSession();

    }


    @Override
    public void onStreamReceived(Session session, Stream stream) {

    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {

    }

    @Override
    public void onError(Session session, OpentokError opentokError) {

    }
}
