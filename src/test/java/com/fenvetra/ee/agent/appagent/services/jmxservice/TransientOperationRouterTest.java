package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.RequestFactoryImpl;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.jmx.Domains;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.events.TransientEventData;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransientOperationRouterTest {

    @Test
    void aPiggyBackedMBeanBrowserSessionReachesTheJmxOperations() {
        RequestFactoryImpl requests = new RequestFactoryImpl();
        TransientOperationRouter router = new TransientOperationRouter(new JmxTransientOperations(null), null, null);
        requests.addListener(router);

        TransientEventData session = new TransientEventData();
        session.setSessionType(TransientOperationConstants.SESSION_TYPE.JMX);
        session.setOperation(TransientOperationConstants.OPERATIONS.GET_DOMAINS.name());
        session.setSessionId("session-1");
        session.setOpId("op-1");
        ResponsePiggyBackObject piggyBack = new ResponsePiggyBackObject();
        piggyBack.setTransientOperationSessions(Collections.singletonList(session));
        requests.onPiggyBackObject(piggyBack);

        List<TransientEventData> results = router.drainResults();
        assertEquals(1, results.size());
        assertEquals("op-1", results.get(0).getOpId());
        Domains domains = (Domains) results.get(0).getData()[0];
        assertTrue(Arrays.asList(domains.getDomains()).contains("java.lang"), Arrays.toString(domains.getDomains()));
    }
}
