// Stand-in for the OpenTok SDK's Publisher: it keeps whether video and audio are sent.
package com.opentok.android;

import android.content.Context;

public class Publisher {
    private boolean publishVideo = true;
    private boolean publishAudio = true;

    public static class Builder {
        /**
         * The context is ignored here, unlike the SDK, whose publisher captures camera and
         * microphone.
         */
        public Builder(Context context) {
        }

        public Publisher build() {
            return new Publisher();
        }
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }
}
