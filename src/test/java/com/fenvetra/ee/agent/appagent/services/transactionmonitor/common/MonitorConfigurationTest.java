package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class MonitorConfigurationTest {

    @Test
    void theConfigurationUpdaterReachesTheServletMonitorsHandlers() throws Exception {
        final List<String> handled = new ArrayList<String>();
        ServletTransactionMonitorService servlet = new ServletTransactionMonitorService() {
            @Override
            public void setServiceEndpointDefinitions(List<ServiceEndpointDefinition> definitions) {
                super.setServiceEndpointDefinitions(definitions);
                handled.add("definitions");
            }

            @Override
            public void setServiceEndpointMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
                super.setServiceEndpointMatchConfigs(matchConfigs);
                handled.add("match configs");
            }
        };

        servlet.initConfig(new ConfigConstants(new DocumentBuilderFactoryImpl().newDocumentBuilder().newDocument().createElement("config")));
        servlet.initEndpointDefinitions(Collections.<ServiceEndpointDefinition>emptyList());
        servlet.updateMatchConfigs(Collections.<ServiceEndpointMatchConfig>emptyList());

        assertNotNull(servlet.getTransactionConfig());
        assertEquals(Arrays.asList("definitions", "match configs"), handled);
    }
}
