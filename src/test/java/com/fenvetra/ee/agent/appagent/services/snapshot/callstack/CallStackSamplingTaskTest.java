package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CallStackSamplingTaskTest {

    @Test
    void taskStartedInASessionWithBlockAndWaitCaptureIsBuilt() {
        TransactionContext2 transaction = new TransactionContext2(
                new BusinessTransaction2(1L, TransactionEntryPointType.SERVLET, "/checkout"));
        CallStackSamplingTask task = new CallStackSamplingTask(transaction, null, new CallStackSettings("app", 0), null, null,
                CallStackSamplingTask.DEFAULT_SAMPLE_FACTOR, false, Snapshot.CpuTimeCapture.BLOCK_WAIT, true, false, 0L);

        assertTrue(task.isSessionActive());
    }
}
