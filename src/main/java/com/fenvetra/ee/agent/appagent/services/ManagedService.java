/*
 * Service contract that joins the kernel's dynamic-service hook with instrumentation callbacks and
 * adds factories for log monitors and transaction monitors, plus a setter for the instrumentation
 * class filter. NAME is computed once, when the interface is initialized, by decodeName.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.DynamicServiceHook;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationListener;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.Scheduler;

public interface ManagedService extends DynamicServiceHook, InstrumentationListener {
    static final String NAME = decodeName();

    public boolean isActive();

    public LogMonitorHandler createLogMonitor(AgentLogger agentLogger, String logPath,
                                              String fmtState, String logLevel,
                                              String encoding, String context);

    public TransactionMonitor createTransactionMonitor(AgentServices services, IConfigurationChannel kernelServices, Scheduler scheduler);

    void setClassFilter(InstrumentationContext context);

    /**
     * XORs each char of its literal with a key picked by the index mod 5 and returns the interned
     * string.
     */
    static String decodeName() {
        char[] strBuffer = "".toCharArray();
        int len = strBuffer.length;
        for (int i = 0; i < len; ++i) {
            strBuffer[i] = (char)(strBuffer[i] ^ ((i % 5 == 0) ? 59 : (i % 5 == 1) ? 50 : (i % 5 == 2) ? 2 : (i % 5 == 3) ? 126 : 42));
        }
        return new String(strBuffer).intern();
    }
}
