// Stand-in for the OpenTok SDK's Stream: what one session publishes for the others of its room.
package com.opentok.android;

public class Stream {
}
