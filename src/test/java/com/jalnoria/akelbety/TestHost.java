package com.jalnoria.akelbety;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/**
 * The host's part for the tests: Picasso's provider, the backend stand-in where the app's backend
 * address points, and waiting for what Volley answers on the main looper.
 */
class TestHost {
    static BackendStandIn backend;

    static void start() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        backend = new BackendStandIn(URI.create(Constants.BACKEND_URL).getPort(), Path.of("stubs/backend/users.tsv"));
    }

    static void stop() {
        backend.stop();
    }

    /** The next request that the backend saw, as "path?query Authorization". */
    static String nextRequest() throws InterruptedException {
        String request = backend.requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the backend", request);
        return request;
    }

    /** Gives an answer that changes nothing visible the time to arrive and run. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
