package com.fenvetra.ee.agent.resolver;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResolverSessionTest {

    private static final ResolverSettings SETTINGS = new ResolverSettings("localhost", 8090, false, null, null, null);

    private static final class DelayedProvider implements NodeNameProvider {
        private final int attemptsBeforeName;
        private final String name;
        private int attempts;
        private NodeNameListener listener;

        DelayedProvider(int attemptsBeforeName, String name) {
            this.attemptsBeforeName = attemptsBeforeName;
            this.name = name;
        }

        public void setListener(NodeNameListener listener) {
            this.listener = listener;
        }

        public void setPrimaryName(String primaryName) {
        }

        public boolean tryResolve() {
            return ++attempts > attemptsBeforeName && name != null;
        }

        public String getResolvedTertiary() {
            return attempts > attemptsBeforeName ? name : null;
        }
    }

    @Test
    void knownNodeNameResolvesAtOnce() throws InterruptedException {
        AgentResolver resolver = new AgentResolver(SETTINGS, "node-1", null);
        ResolverSession session = new ResolverSession(resolver, "app", "tier", new ResolverOptions(null, false, null));

        assertTrue(session.awaitResolution(1, 10));
        ResolverInfo info = session.getResolverInfo();
        assertEquals("app", info.getApplicationName());
        assertEquals("tier", info.getTierName());
        assertEquals("node-1", info.getNodeName());
    }

    @Test
    void overrideWinsOverConfiguredNodeName() throws InterruptedException {
        AgentResolver resolver = new AgentResolver(SETTINGS, "node-1", null);
        ResolverSession session = new ResolverSession(resolver, "app", "tier", new ResolverOptions("override", false, null));

        assertTrue(session.awaitResolution(1, 10));
        assertEquals("override", session.getResolverInfo().getNodeName());
    }

    @Test
    void selfServiceWaitsForTheProvider() throws InterruptedException {
        DelayedProvider provider = new DelayedProvider(2, "generated-node");
        AgentResolver resolver = new AgentResolver(SETTINGS, "node-1", provider);
        ResolverSession session = new ResolverSession(resolver, "app", "tier", new ResolverOptions(null, true, null));

        assertTrue(session.awaitResolution(2000, 5));
        assertEquals("generated-node", session.getResolverInfo().getNodeName());
        assertEquals(session, provider.listener);
    }

    @Test
    void selfServiceTimesOutWithoutAName() throws InterruptedException {
        AgentResolver resolver = new AgentResolver(SETTINGS, "node-1", new DelayedProvider(0, null));
        ResolverSession session = new ResolverSession(resolver, "app", "tier", new ResolverOptions(null, true, null));

        assertFalse(session.awaitResolution(50, 5));
    }
}
