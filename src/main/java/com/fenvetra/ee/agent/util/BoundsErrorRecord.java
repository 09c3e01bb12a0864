package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorKey;

final class BoundsErrorRecord implements ErrorKey {
    private final BoundsViolationError error;
    private final ErrorSource source;

    BoundsErrorRecord(BoundsViolationError error, ErrorSource source) {
        this.error = error;
        this.source = source;
    }

    public boolean equals(Object o) {
        return o instanceof BoundsErrorRecord && source.equals(((BoundsErrorRecord) o).source);
    }

    public int hashCode() {
        return source.hashCode();
    }

    public String toString() {
        return error.getTitle();
    }
}
