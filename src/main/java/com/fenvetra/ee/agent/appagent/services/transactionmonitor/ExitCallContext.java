package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.HotspotTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.TimeUtil;

import java.util.List;
import java.util.Map;

/**
 * The side of a business transaction's context that snapshots, call-stack sampling and the kernel
 * work with: its clock, its snapshot candidate and the data a snapshot segment reports.
 */
public abstract class ExitCallContext extends BaseTransactionContext {

    protected ExitCallContext(Thread thread) {
        super(thread);
    }

    public abstract BusinessTransaction2 getBusinessTransaction();

    @Override
    public TransactionConfig getTransactionConfig() {
        return getBusinessTransaction();
    }

    public abstract long getTransactionId();

    public abstract String getTransactionName();

    public abstract String getDescription();

    public abstract Clock getClock();

    public abstract Candidate createCandidate(String policyName, String triggerInfo, SnapshotService snapshotService);

    public abstract Candidate getCandidate();

    public abstract void setCandidate(Candidate candidate);

    public abstract void setSnapshotting(boolean snapshotting);

    public abstract boolean hasPendingTrigger();

    public abstract boolean isForcedSnapshot();

    public abstract boolean isInflightSlowSession();

    public abstract String getInflightSessionInfo();

    public abstract void setHotspotCaptured(boolean hotspotCaptured);

    public abstract void setSnapshotName(String snapshotName);

    public abstract void setHotspotSettings(HotspotTracker hotspotTracker);

    public abstract boolean hasSessionName();

    public abstract String getSessionName();

    public abstract boolean hasError();

    public abstract ErrorInfo getErrorInfo();

    public abstract String getRequestGuid();

    public abstract long getRequestSegmentId();

    public abstract TransactionEntryPointType getEntryPointType();

    public abstract List<String> getCallChain();

    public abstract Map<String, String> getBusinessData();

    public abstract Map<String, Object> getCustomData();

    public abstract Object getCorrelationData();

    public abstract String getStallInfo();

    public abstract void setStallReason(String stallReason);

    public abstract void setStallDetails(String stallDetails);

    public abstract boolean hasCandidate();

    public abstract boolean isBackground();

    public abstract boolean isExcludedFromMetrics();

    public abstract boolean isMetricsEnabled();

    public abstract TransactionContext2 getEntryContext();

    public abstract TransactionContext3 getTransactionDataContext();

    /**
     * The times of one transaction: when it started and the current time on the same clock.
     */
    public static final class Clock {
        private final long startTime;

        public Clock(long startTime) {
            this.startTime = startTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public long currentTime() {
            return TimeUtil.currentTime();
        }
    }
}
