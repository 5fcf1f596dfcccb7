package com.ixrilia.zc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Test helper: keeps the main looper running, as an app's main thread does, while the test
 * waits for the SDK's own threads.
 */
public final class MainLooper {
    private MainLooper() {
    }

    /** Runs a blocking call on a worker thread and returns its result. */
    public static <T> T whileLooping(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 seconds, its clock moving
     * with the real one.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
