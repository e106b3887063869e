// Stand-in for the OpenTok SDK's OpentokError: what onError hands the listener.
package com.opentok.android;

public class OpentokError {
}
