package org.selvevio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, as the host's UI thread, until a condition holds.
 */
final class Host {
    private Host() {}
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 1000; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
    /**
     * Calls readKeyboard from a worker thread, as the native game does.
     */
    static FutureTask<byte[]> readKeyboard(GameActivity activity, String title, String value, int minLength, int maxLength) {
        FutureTask<byte[]> call = new FutureTask<>(() -> activity.readKeyboard(title.getBytes(), "message".getBytes(), "hint".getBytes(), value.getBytes(), minLength, maxLength));
        new Thread(call).start();
        return call;
    }
}
