package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationLookup;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CollectionMonitorRulesTest {

    @Test
    void configuredSecondaryClassIsMatchedAgainWhenPrimaryMonitoringIsEnabledAfterADisable() {
        final Set<MatchKey> keys = new HashSet<MatchKey>();
        final InstrumentationLookup lookup = new InstrumentationLookup() {
            public void addMatchKey(MatchKey key) {
                keys.add(key);
            }

            public void removeMatchKey(MatchKey key) {
                keys.remove(key);
            }
        };
        InstrumentationContext context = (InstrumentationContext) Proxy.newProxyInstance(
                InstrumentationContext.class.getClassLoader(), new Class[]{InstrumentationContext.class},
                (proxy, method, args) -> method.getReturnType() == InstrumentationLookup.class ? lookup : null);
        MatchKey cache = new MatchKey(new StringMatch(StringMatchType.EQUALS, "com.example.OrderCache"));

        CollectionMonitorRules.configure(context, new String[]{"com.example.OrderCache"}, null);
        CollectionMonitorRules.enablePrimary();
        CollectionMonitorRules.disablePrimary();
        assertFalse(keys.contains(cache));

        CollectionMonitorRules.enablePrimary();
        assertTrue(keys.contains(cache));
    }
}
