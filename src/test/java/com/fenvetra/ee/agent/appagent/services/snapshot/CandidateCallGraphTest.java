package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSettings;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeType;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.StandardCallStackSampler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CandidateCallGraphTest {

    private Candidate candidate;

    @Test
    void sampledTransactionGetsCallGraphRootedAtItsEntryMethod() throws Exception {
        new JavaAgent();
        TransactionMonitorService.experimentalMode = false;
        Thread worker = new Thread(this::runTransaction);
        try {
            worker.start();
            worker.join(10000L);
        } finally {
            TransactionMonitorService.experimentalMode = true;
        }
        long deadline = System.currentTimeMillis() + 10000L;
        while (candidate.getCallGraph() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L);
        }
        CallGraph graph = candidate.getCallGraph();
        assertNotNull(graph);
        assertEquals(CandidateCallGraphTest.class.getName(), graph.getRoot().getClassName());
        assertEquals("runTransaction", graph.getRoot().getMethodName());
        assertTrue(graph.getRoot().getTimeSpentInMilliSec() >= 300L);
    }

    private void runTransaction() {
        TransactionContext2 transaction = new TransactionContext2(
                new BusinessTransaction2(1L, TransactionEntryPointType.SERVLET, "/checkout"));
        transaction.setActive(true);
        transaction.setTransactionKey("key");
        candidate = new Candidate(transaction, "SLOW", null, null, null, "guid", "1");
        RootNodeDescriptor root = new RootNodeDescriptor(CandidateCallGraphTest.class.getName(), "runTransaction", RootNodeType.CUSTOM);
        CallStackSettings settings = new CallStackSettings("app", 0);
        assertTrue(candidate.collect(transaction, root, AgentConfiguration.getFastScheduler(), AgentConfiguration.getScheduler(),
                new StandardCallStackSampler(AgentConfiguration.getScheduler(), null, null), settings, false));
        busy(300L);
        candidate.complete();
    }

    private static void busy(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }
}
