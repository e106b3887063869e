// Stand-in for the OpenTok SDK's Subscriber: it holds the stream that it takes.
package com.opentok.android;

import android.content.Context;

public class Subscriber {
    private final Stream stream;
    private boolean subscribeToAudio = true;

    public static class Builder {
        private final Stream stream;

        public Builder(Context context, Stream stream) {
            this.stream = stream;
        }

        public Subscriber build() {
            return new Subscriber(stream);
        }
    }

    private Subscriber(Stream stream) {
        this.stream = stream;
    }

    public Stream getStream() {
        return stream;
    }

    /**
     * Only stored here; in the SDK it mutes or unmutes received audio.
     */
    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }
}
