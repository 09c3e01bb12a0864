package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMarker;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the markers that tell apart who made a transaction's exit calls.
 */
public final class ExitCallMarkerFactory {
    private static final AtomicInteger sequence = new AtomicInteger();

    private ExitCallMarkerFactory() {
    }

    public static ExitCallMarker create() {
        return new Marker(sequence.incrementAndGet());
    }

    private static final class Marker implements ExitCallMarker {
        private final int id;

        Marker(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "ExitCallMarker#" + this.id;
        }
    }
}
