package com.velsafen.grundfoswhistleblowersystem;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubs.server.BackendServer;

/**
 * Shared by the tests and the start: the replacement server, and a wait that runs the main
 * looper while the app's AsyncTasks talk to that server on their own threads.
 */
public class TestSupport {
    public static BackendServer startServer() {
        return BackendServer.ensureStarted();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }
}
