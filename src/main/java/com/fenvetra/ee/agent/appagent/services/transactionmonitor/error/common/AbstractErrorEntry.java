/*
 * Base for recorded error entries. Subclasses supply the type, key, text and matching, while this
 * class keeps the shared bookkeeping: timestamp, reported and enabled flags, ids and status.
 * Equality and hashing go only by the identity object given at construction. Two entries are
 * therefore interchangeable in hash sets and maps exactly when they share a concrete class and
 * have equal identities.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.util.javaspecific.JavaAtomicLong;
import com.fenvetra.ee.util.spi.IAtomicLong;

public abstract class AbstractErrorEntry
implements ErrorInfo {
    private static final int version = 1;
    /**
     * Held in an atomic long so reads and writes from different threads see whole values. It
     * starts at -1, meaning no time has been set yet.
     */
    private final IAtomicLong timestamp = new JavaAtomicLong(-1L);
    private boolean reported;
    public static final String label = "";
    private final Object identity;
    private boolean enabled = true;
    // Loop guard read by subclasses; when nonzero their loops stop after the first pass.
    public static int controlFlag;
    public static int flag;
    /**
     * Both ids start at -1 until setId or setErrorId assigns one.
     */
    private long id = -1L;
    private long errorId = -1L;
    private int httpStatus;
    private boolean errorFlag = true;

    /**
     * Identity must be non-null, because it is the only input to equals and hashCode.
     */
    protected AbstractErrorEntry(Object identity) {
        if (identity == null) {
            throw new IllegalArgumentException("");
        }
        this.identity = identity;
    }

    public abstract ErrorType getErrorType();

    public abstract boolean matches(String pattern);

    public abstract String getTitle();

    public abstract String getSummary();

    /**
     * The display name is whatever the subclass returns as its summary.
     */
    public String getDisplayName() {
        return this.getSummary();
    }

    public abstract ErrorKey getKey();

    public abstract String getIdentifier();

    public abstract String getDetail();

    public abstract String getLocation();

    public abstract String getSourceName();

    public long getTimestamp() {
        return this.timestamp.get();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp.set(timestamp);
    }

    public boolean getReported() {
        return this.reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    /**
     * Every entry reports priority 0 here, whatever is passed to setPriority.
     */
    public int getPriority() {
        return 0;
    }

    public void setPriority(int priority) {
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getErrorId() {
        return this.errorId;
    }

    public void setErrorId(long errorId) {
        this.errorId = errorId;
    }

    public void setHttpStatus(int status) {
        this.httpStatus = status;
    }

    public void setErrorFlag(boolean error) {
        this.errorFlag = error;
    }

    /**
     * Each entry counts with weight 1.
     */
    public int getWeight() {
        return 1;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // This compares exact classes rather than using instanceof. A StackTraceErrorEntry
        // therefore never equals an AgentInternalError, even when their identities are equal.
        if (other == null || this.getClass() != other.getClass()) {
            return false;
        }
        AbstractErrorEntry that = (AbstractErrorEntry)other;
        return this.identity.equals(that.identity);
    }

    public int hashCode() {
        return this.identity.hashCode();
    }
}
