package com.dortefen.xxzl.security;

import java.util.function.BooleanSupplier;

/**
 * Waits, ten seconds at the most, for what the SDK does in the background.
 */
public final class Wait {

    /** Whether it came about in time. */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        // At most 100 checks 100 ms apart, about ten seconds; one last check gives the result.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }
}
