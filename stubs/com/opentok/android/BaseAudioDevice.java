// Stand-in for the OpenTok SDK's BaseAudioDevice: it keeps the output mode.
package com.opentok.android;

public class BaseAudioDevice {
    public enum OutputMode { Handset, SpeakerPhone }

    private OutputMode outputMode = OutputMode.Handset;

    public void setOutputMode(OutputMode outputMode) {
        this.outputMode = outputMode;
    }

    public OutputMode getOutputMode() {
        return outputMode;
    }
}
