// Stand-in for the OpenTok SDK's Session (the SDK is not served here): a small in-process
// replacement. Sessions built for one sessionId meet in one room, and each callback comes later on
// the main looper, as the real SDK delivers it, to the listener set at that time. No media flows.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
    private static final Map<String, List<Session>> rooms = new HashMap<>();
    private final String sessionId;
    private SessionListener listener;
    private Stream stream;

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public static class Builder {
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    private static void later(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** The other sessions connected in this session's room. */
    private List<Session> others() {
        List<Session> others = new ArrayList<>(rooms.getOrDefault(sessionId, new ArrayList<>()));
        others.remove(this);
        return others;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public void connect(String token) {
        if (token == null || token.isEmpty()) {
            later(() -> listener.onError(this, new OpentokError()));
            return;
        }
        later(() -> {
            rooms.computeIfAbsent(sessionId, k -> new ArrayList<>()).add(this);
            listener.onConnected(this);
            for (Session other : others()) {
                if (other.stream != null) listener.onStreamReceived(this, other.stream);
            }
        });
    }

    public void publish(Publisher publisher) {
        Stream published = new Stream();
        stream = published;
        for (Session other : others()) {
            later(() -> other.listener.onStreamReceived(other, published));
        }
    }

    /** Takes the stream of the subscriber; with no media in-process there is nothing to start. */
    public void subscribe(Subscriber subscriber) {
    }

    public void unpublish(Publisher publisher) {
        Stream dropped = stream;
        stream = null;
        if (dropped == null) return;
        for (Session other : others()) {
            later(() -> other.listener.onStreamDropped(other, dropped));
        }
    }

    public void disconnect() {
        unpublish(null);
        List<Session> room = rooms.get(sessionId);
        if (room != null) room.remove(this);
        later(() -> listener.onDisconnected(this));
    }
}
