package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.EventPublisher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExitCallRegistryTest {

    @Test
    void staleWarningIsPublishedForAStaleBackendAndNotForAFreshOne() {
        final List<Object> published = new ArrayList<Object>();
        final EventPublisher publisher = (EventPublisher) Proxy.newProxyInstance(EventPublisher.class.getClassLoader(),
            new Class<?>[] { EventPublisher.class }, (proxy, method, args) -> published.add(args[0]));
        AgentContext agentContext = (AgentContext) Proxy.newProxyInstance(AgentContext.class.getClassLoader(),
            new Class<?>[] { AgentContext.class },
            (proxy, method, args) -> method.getName().equals("getEventPublisher") ? publisher : null);
        ExitCallRegistry registry = new ExitCallRegistry(agentContext, null);
        registry.registerResolution(7L, 42L, new NodeResolutionInfo(TransactionExitPointType.HTTP, null,
            new NameValuePair[] { new NameValuePair("host", "orders.example") }), false);
        ComponentId backend = new ComponentId(7L);

        registry.touchBackend(backend);
        assertFalse(registry.isBackendStale(backend));
        assertEquals(0, published.size());

        registry.getBackendRecord(backend).setLastAccessTime(1L);
        assertTrue(registry.isBackendStale(backend));
        assertEquals(1, published.size());
    }
}
