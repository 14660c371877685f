/*
 * Helpers that run Robolectric's main looper while other threads post work to it, either once or
 * repeatedly until a condition holds.
 */
package com.huawei.camera2.controller;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the entry point tests: running the main looper while the app's threads work. */
public final class EntryPointSteps {
    /**
     * The deadline of waitFor's loop, and the slice of looper time that each pass advances.
     */
    private static final long TIMEOUT_MS = 5000;
    private static final long STEP_MS = 10;

    private EntryPointSteps() {
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as time passes, until the condition holds; fails after five seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, while the looper's own clock advances only through
        // the idleFor steps of 10 ms each pass.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + TIMEOUT_MS + " ms");
            }
            try {
                // Sleeping gives the other threads real time to post their work before the looper
                // runs again.
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }
}
