package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import org.junit.jupiter.api.Test;

import javax.management.ObjectName;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppServerEntryTest {

    @Test
    void entryMatchesItsPatternAndSplitsExclusionsFromAgentClasses() throws Exception {
        AppServerEntry entry = new AppServerEntry("1", "app:type=Pool,*", "-a:Secret,-o:*,com.example.PoolAgent");
        assertTrue(entry.getMatcher().apply(new ObjectName("app:type=Pool,name=main")));
        assertFalse(entry.getObjectNameFilter().apply(new ObjectName("app:type=Cache")));
        assertTrue(entry.getExcludedAttributes().containsKey("Secret"));
        assertFalse(entry.isAllAttributesExcluded());
        assertTrue(entry.isAllOperationsExcluded());
        assertTrue(entry.getAgentClassMap().containsKey("com.example.PoolAgent"));
    }
}
