package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.MemoryOperationHandler;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * Builds the parts of the object monitor around its memory registry.
 */
final class ObjectMonitorServiceFactory {

    private ObjectMonitorServiceFactory() {
    }

    static ObjectMonitorController create(MemoryObjectMonitor registry, Scheduler scheduler, AgentServices services,
            InstrumentationContext instrumentation, AgentKernelSpi kernel) {
        return new ObjectMonitorController(new MemoryOperationHandler(registry, scheduler, services, instrumentation),
                scheduler, services);
    }
}
