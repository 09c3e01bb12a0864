package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * The snapshot service as the other services see it.
 */
public interface SnapshotContext extends AgentService, SnapshotSchedule {

    void recordCall(String originSignature, CallType callType, String executionSignature);

    default void register(String signature, CallType callType, String name) {
        recordCall(signature, callType, name);
    }

    default void registerCallName(String signature, CallType callType, String name) {
        recordCall(signature, callType, name);
    }

    default void registerCallType(String signature, CallType callType, String name) {
        recordCall(signature, callType, name);
    }

    default void registerEntryPoint(String signature, CallType callType, String name) {
        recordCall(signature, callType, name);
    }

    SnapshotManager2 getSnapshotManager();

    boolean isSnapshotting(long requestId);

    Candidate getCurrentCandidate();

    void createSnapshot(ExitCallContext exitCall, ThreadContext threadContext, IConfigurationChannel settings,
                        Thread thread, String summary, int deepDiveOffset, boolean stallDumpEnabled,
                        long startTime, int elapsedMs);

    boolean isShowRawSQL();

    int getMinDurationForJDBCCallSample();

    int getMinDurationForJDBCResultSetIterationSample();

    int getMinDurationForCustomActivityHandOffCallSample();

    boolean isShouldOptimizeCustomActivityHandOffCallForSampling();
}
