package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Limits how many requests of one kind (slow, stalled, abandoned, error,
 * diagnostic, ...) are captured per business transaction and in all during
 * one interval: a business transaction may take up to the primary threshold,
 * all of them together up to the secondary one.
 */
public class ErrorSettings {
    protected static final Logger logger = Logger.getLogger(ErrorSettings.class.getName());

    private static final List<ErrorSettings> instances = new CopyOnWriteArrayList<ErrorSettings>();
    private static volatile ErrorSettings slowRequestCounter;
    private static volatile ErrorSettings errorRequestCounter;
    private static volatile ErrorSettings diagSessionCounter;
    private static volatile ErrorSettings throwableCounter;
    private static volatile SnapshotGate snapshotGate;

    protected final RequestCounter.Type type;
    protected final Counts currentCounts = new Counts();
    protected final VersionedCounts versionedCounts = new VersionedCounts();

    public ErrorSettings(RequestCounter.Type type) {
        this.type = type;
        instances.add(this);
    }

    private static ErrorSettings create(RequestCounter.Type type) {
        AgentKernel kernel = AgentKernel.getInstance();
        ErrorSettings settings = kernel != null ? kernel.createRequestCounter(type) : null;
        return settings != null ? settings : new ErrorSettings(type);
    }

    public static ErrorSettings forStalls() {
        return create(RequestCounter.Type.STALL);
    }

    public static ErrorSettings forAbandons() {
        return create(RequestCounter.Type.ABANDONED);
    }

    public static synchronized ErrorSettings getSlowRequestCounter() {
        if (slowRequestCounter == null) {
            slowRequestCounter = create(RequestCounter.Type.SLOW);
        }
        return slowRequestCounter;
    }

    public static synchronized ErrorSettings getErrorRequestCounter() {
        if (errorRequestCounter == null) {
            errorRequestCounter = create(RequestCounter.Type.ERROR);
        }
        return errorRequestCounter;
    }

    public static synchronized ErrorSettings getDiagSessionCounter() {
        if (diagSessionCounter == null) {
            diagSessionCounter = create(RequestCounter.Type.DIAGNOSTIC);
        }
        return diagSessionCounter;
    }

    public static synchronized ErrorSettings getInstance() {
        if (throwableCounter == null) {
            throwableCounter = create(RequestCounter.Type.THROWABLE);
        }
        return throwableCounter;
    }

    public static SnapshotGate createSnapshotGate() {
        return new SnapshotGate(create(RequestCounter.Type.HOTSPOT));
    }

    public static synchronized SnapshotGate getSnapshotGate() {
        if (snapshotGate == null) {
            snapshotGate = createSnapshotGate();
        }
        return snapshotGate;
    }

    public static void reset() {
        for (ErrorSettings settings : instances) {
            settings.incrementVersion();
        }
    }

    protected int getPrimaryThreshold() {
        return RequestCounterThresholds.getPrimaryThreshold(this.type);
    }

    protected int getSecondaryThreshold() {
        return RequestCounterThresholds.getSecondaryThreshold(this.type);
    }

    public boolean isLimitReached() {
        return this.currentCounts.total() >= getSecondaryThreshold();
    }

    public boolean isExcluded(long businessTransactionId) {
        return this.currentCounts.get(businessTransactionId) >= getPrimaryThreshold();
    }

    public boolean isExhausted(long businessTransactionId) {
        return isLimitReached() || isExcluded(businessTransactionId);
    }

    public synchronized boolean tryAcquire(long businessTransactionId) {
        if (isExhausted(businessTransactionId)) {
            return false;
        }
        this.currentCounts.increment(businessTransactionId);
        return true;
    }

    public boolean tryRecord(long businessTransactionId) {
        return tryAcquire(businessTransactionId);
    }

    public boolean shouldCaptureError(long businessTransactionId) {
        return tryAcquire(businessTransactionId);
    }

    public boolean isEnabledFor(long errorId) {
        return !isExcluded(errorId);
    }

    protected void incrementVersion() {
        this.currentCounts.reset();
    }

    protected String describe(long version) {
        return this.type + " counts " + this.currentCounts + ", version " + version + ": "
                + this.versionedCounts.lookup(version);
    }

    /**
     * Request counts of one interval, per business transaction and in all.
     */
    protected static class Counts {
        private final Map<Long, AtomicInteger> perTransaction = new ConcurrentHashMap<Long, AtomicInteger>();
        private final AtomicInteger total = new AtomicInteger();

        int get(long businessTransactionId) {
            AtomicInteger count = this.perTransaction.get(businessTransactionId);
            return count != null ? count.get() : 0;
        }

        int total() {
            return this.total.get();
        }

        void increment(long businessTransactionId) {
            this.perTransaction.computeIfAbsent(businessTransactionId, id -> new AtomicInteger()).incrementAndGet();
            this.total.incrementAndGet();
        }

        public void reset() {
            this.perTransaction.clear();
            this.total.set(0);
        }

        @Override
        public String toString() {
            return "total=" + this.total.get() + " " + this.perTransaction;
        }
    }

    /**
     * Counts kept apart for each version that a remote agent reports.
     */
    protected static class VersionedCounts {
        private final Map<Long, Counts> versions = new ConcurrentHashMap<Long, Counts>();

        public Counts lookup(long version) {
            return this.versions.computeIfAbsent(version, v -> new Counts());
        }
    }
}
