// Stand-in for the OpenTok SDK's AudioDeviceManager: one audio device for the process.
package com.opentok.android;

public class AudioDeviceManager {
    private static final BaseAudioDevice audioDevice = new BaseAudioDevice();

    public static BaseAudioDevice getAudioDevice() {
        return audioDevice;
    }
}
