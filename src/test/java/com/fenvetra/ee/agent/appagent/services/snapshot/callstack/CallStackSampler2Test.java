package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.junit.jupiter.api.Test;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CallStackSampler2Test {

    @Test
    void callsOfTheFirstSampleThatTheNextSampleLeavesAreClosedWithTheirTime() {
        new JavaAgent();
        TransactionContext2 transaction = new TransactionContext2(
                new BusinessTransaction2(1L, TransactionEntryPointType.SERVLET, "/checkout"));
        transaction.setActive(true);
        Candidate candidate = new Candidate(transaction, "SLOW", null, null, null, "guid", "1");
        CallStackSettings settings = new CallStackSettings("app", 0);
        settings.setIncludedPrefixes("app.*");
        RootNodeDescriptor root = new RootNodeDescriptor("app.Root", "run", RootNodeType.CUSTOM);
        CallStackSample initial = sample(1000L, "app.Dao.read", "app.Service.load", "app.Root.run");
        CallStackSampler sink = new CallStackSampler(transaction, root, initial, candidate, 10,
                Snapshot.CpuTimeCapture.NONE, null, settings);
        LinkedBlockingQueue<CallStackSample> queue = new LinkedBlockingQueue<CallStackSample>();
        queue.add(sample(1100L, "app.Cache.get", "app.Service.load", "app.Root.run"));
        queue.add(sample(1300L));
        CallStackSampler2 task = new CallStackSampler2(queue, initial, root, Snapshot.CpuTimeCapture.NONE, sink,
                NoopSampleReporter.INSTANCE, new WeakReference<TransactionContext2>(transaction));

        task.run();
        task.markFinished();
        task.run();

        assertNotNull(candidate.getCallGraph());
        CallElement load = candidate.getCallGraph().getRoot().getChildren()[0];
        CallElement read = load.getChildren()[0];
        CallElement get = load.getChildren()[1];
        assertEquals("read", read.getMethodName());
        assertTrue(read.isClosed());
        assertEquals(100, read.getTimeSpentInMilliSec());
        assertEquals(200, get.getTimeSpentInMilliSec());
        assertEquals(300, load.getTimeSpentInMilliSec());
    }

    private static CallStackSample sample(long timestamp, String... calls) {
        StackTraceElement[] frames = new StackTraceElement[calls.length];
        for (int i = 0; i < calls.length; i++) {
            int dot = calls[i].lastIndexOf('.');
            frames[i] = new StackTraceElement(calls[i].substring(0, dot), calls[i].substring(dot + 1), null, -1);
        }
        return new CallStackSample(timestamp, frames);
    }
}
