package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

import java.util.ArrayList;
import java.util.List;

public class EumRecorder {
    private final String requestGuid;
    private final List<String> snapshotGuids = new ArrayList<String>(2);
    private volatile boolean error;
    private volatile boolean snapshotComplete;
    private volatile int exitCallCount;
    private volatile boolean exitCallActive;

    public EumRecorder(String requestGuid) {
        this.requestGuid = requestGuid;
    }

    public static void update(Object context) {
        if (context instanceof TransactionContext2) {
            EumRecorder recorder = ((TransactionContext2) context).getEumRecorder();
            if (recorder != null) {
                recorder.exitCallCount++;
                recorder.exitCallActive = true;
            }
        }
    }

    public static void clear(TransactionContext2 context) {
        if (context != null && context.getEumRecorder() != null) {
            context.getEumRecorder().exitCallActive = false;
        }
    }

    public String getRequestGuid() {
        return this.requestGuid;
    }

    public synchronized void notifySnapshot(String snapshotGuid, boolean complete) {
        if (snapshotGuid != null && !this.snapshotGuids.contains(snapshotGuid)) {
            this.snapshotGuids.add(snapshotGuid);
        }
        this.snapshotComplete |= complete;
    }

    public void attachSnapshot(String snapshotGuid, boolean complete) {
        notifySnapshot(snapshotGuid, complete);
    }

    public boolean isSnapshotComplete() {
        return this.snapshotComplete;
    }

    public void markError() {
        this.error = true;
    }
}
