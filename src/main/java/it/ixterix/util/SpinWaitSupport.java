/*
 * onSpinWait parks the calling thread for 10 ms on each call rather than spinning.
 */
package it.ixterix.util;

import java.util.concurrent.locks.LockSupport;

public class SpinWaitSupport {
    private SpinWaitSupport() {
    }
    public static void onSpinWait() {
        LockSupport.parkNanos(10_000_000);
    }
}
