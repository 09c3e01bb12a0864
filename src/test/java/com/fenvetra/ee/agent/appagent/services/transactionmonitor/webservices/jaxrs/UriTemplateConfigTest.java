package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServicesTransactionMonitor;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UriTemplateConfigTest {

    @Test
    void escapedBracesStayLiteralText() {
        List<TemplateSegment> segments = UriTemplateConfig.parse("/users/\\{id\\}/orders");

        assertEquals(1, segments.size());
        assertEquals("/users/{id}/orders", segments.get(0).toString());
    }

    @Test
    void templateFromTheAgentConfigIsAppliedAndAnInvalidUpdateKeepsIt() {
        final List<ServicePropertyListener> listeners = new ArrayList<ServicePropertyListener>();
        IConfigManager configManager = (IConfigManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { IConfigManager.class }, (proxy, method, args) -> {
                    if (args != null && args.length == 3 && args[2] instanceof ServicePropertyListener) {
                        listeners.add((ServicePropertyListener) args[2]);
                    }
                    return null;
                });
        ConfigData configData = (ConfigData) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ConfigData.class }, (proxy, method, args) -> "getProperties".equals(method.getName())
                        ? Collections.singletonMap(UriTemplateConfig.patternsProperty, "/orders") : null);
        int defaults = UriTemplateConfig.getActiveParsers().size();
        try {
            new WebServicesTransactionMonitor().configure(configData, configManager);
            assertEquals(1, listeners.size());
            assertEquals("[/orders]", UriTemplateConfig.getActiveParsers().toString());

            listeners.get(0).servicePropertyChanged("jaxrs", UriTemplateConfig.patternsProperty, "/orders/{open");
            assertEquals("[/orders]", UriTemplateConfig.getActiveParsers().toString());
        } finally {
            if (!listeners.isEmpty()) {
                listeners.get(0).servicePropertyChanged("jaxrs", UriTemplateConfig.patternsProperty, "");
            }
        }
        assertEquals(defaults, UriTemplateConfig.getActiveParsers().size());
    }
}
