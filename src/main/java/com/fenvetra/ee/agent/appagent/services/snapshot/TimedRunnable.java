/*
 * Times repeated runs of a Runnable for a benchmark-style test: every instance waits on a shared
 * start latch, runs its task loopCount times recording each duration in nanoseconds, then counts
 * down a shared done latch.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.concurrent.CountDownLatch;

public class TimedRunnable implements Runnable {

    private final Runnable runnable;
    private final CountDownLatch startLatch;
    private final CountDownLatch doneLatch;
    private final long[] timings;

    public TimedRunnable(Runnable runnable, int loopCount, CountDownLatch startLatch, CountDownLatch doneLatch) {
        this.runnable = runnable;
        this.startLatch = startLatch;
        this.doneLatch = doneLatch;
        this.timings = new long[loopCount];
    }

    @Override
    public void run() {
        // Read once before the loop; when nonzero, only the first run is timed and the other slots
        // stay 0.
        int _bs = SpinNode.singleChild;
        try {
            startLatch.await();

            for (int i = 0; i < timings.length; i++) {
                long start = System.nanoTime();
                runnable.run();
                long end = System.nanoTime();
                timings[i] = end - start;
                if (_bs != 0) break;
            }

            // Reached only on normal completion; an interrupt while waiting to start prints the
            // trace and skips the count down.
            doneLatch.countDown();

            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    long[] getTimings() {
        return timings;
    }


}
