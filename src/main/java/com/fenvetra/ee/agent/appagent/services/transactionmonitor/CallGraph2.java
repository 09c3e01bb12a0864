package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallNameRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Turns a captured stack into the calls it shows, each with the call type under which its class
 * was registered as a servlet, bean, EJB or other component.
 */
public final class CallGraph2 {
    private CallGraph2() {
    }

    public static Collection<CallInfo> resolveCalls(Instrumentation instrumentation, StackTraceElement[] stack) {
        List<CallInfo> calls = new ArrayList<CallInfo>();
        if (stack == null) {
            return calls;
        }
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        CallNameRegistry registry = monitor != null ? monitor.getCallRegistry() : null;
        for (StackTraceElement element : stack) {
            CallInfo call = new CallInfo(element);
            if (registry != null) {
                call.setCallType(registry.getCallType(element.getClassName()));
            }
            calls.add(call);
        }
        return calls;
    }
}
