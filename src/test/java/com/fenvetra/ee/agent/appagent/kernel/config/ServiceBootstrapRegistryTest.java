package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceBootstrapRegistryTest {

    @Test
    void onlyEnabledServicesAreStartedAndLastDeclarationWins() {
        ServiceBootstrapRegistry registry = new ServiceBootstrapRegistry();
        Set<String> dependsOnBci = Collections.singleton("bci");
        registry.addEnabledService("bci", "a.Bci", null, null, null, null, "1", null);
        registry.addEnabledService("tm", "a.Tm", dependsOnBci, null, null, null, "1", null);
        registry.addDisabledService("jmx", "a.Jmx", null, null, null, null, "1", null);

        assertEquals(2, registry.getServices().size());
        assertTrue(registry.getDisabledServiceNames().contains("jmx"));
        assertEquals(dependsOnBci, registry.getServiceConfig("tm").getMandatoryDependencies());

        registry.addDisabledService("tm", "a.Tm", dependsOnBci, null, null, null, "1", null);
        assertFalse(registry.getServiceNames().contains("tm"));
        assertTrue(registry.getDisabledServiceNames().contains("tm"));
    }

    @Test
    void serviceSettingsFallBackOnBadValues() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(ServiceConfigImpl.TRANSACTION_LIMIT_PROPERTY, "not-a-number");
        properties.put(ServiceConfigImpl.SNAPSHOT_THRESHOLD_PROPERTY, " 250 ");
        properties.put(ServiceConfigImpl.ENABLED_PROPERTY, "false");
        ConfigData data = new ServiceConfigImpl("tm", "a.Tm", null, null, properties, null, "1", null, null);

        assertEquals(ServiceConfigImpl.DEFAULT_TRANSACTION_LIMIT, data.getTransactionLimit());
        assertEquals(250L, data.getSnapshotThreshold());
        assertEquals(ServiceConfigImpl.DEFAULT_THRESHOLD_MILLIS, data.getExitCallThreshold());
        assertFalse(data.isEnabled());
        assertTrue(data.isThresholdEnabled());
    }
}
