package com.jalnoria.akelbety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity main;
    BinaryMessenger dart;

    @Before
    public void launch() throws Exception {
        TestHost.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @After
    public void stop() {
        TestHost.stop();
    }

    @Test
    public void launchWiresTheChannels() {
        assertTrue(dart.hasHandler("com.jalnoria.akelbety/sharedPref"));
        assertTrue(dart.hasHandler("com.jalnoria.akelbety/audio"));
        assertTrue(dart.hasHandler("com.jalnoria.akelbety/call"));
        MainActivity.callNewMsg();
        MainActivity.callNewOrder();
        assertEquals("newMsg", dart.receivedByDart.get("com.jalnoria.akelbety/newMsg").get(0).method);
        assertEquals("newOrder", dart.receivedByDart.get("com.jalnoria.akelbety/newOrder").get(0).method);
    }
}
