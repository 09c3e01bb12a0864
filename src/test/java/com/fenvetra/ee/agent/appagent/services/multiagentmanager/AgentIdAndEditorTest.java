package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AgentIdAndEditorTest {

    @Test
    void agentIdParsesBackFromItsStringForm() {
        AgentId id = new AgentId("app", "tier", "node-1", "localhost", 8090, "/keys", "secret");
        AgentId parsed = AgentId.fromString(id.toString());
        assertEquals(id, parsed);
        assertEquals(8090, parsed.getControllerPort());
        assertThrows(IllegalArgumentException.class, () -> AgentId.fromString("app|tier"));
    }

    @Test
    void substitutionEditorReplacesEachPairAndRejectsMalformedOnes() {
        XmlEditor editor = new XmlSubstitutionEditor("node-a=node-b;8090=9090");
        assertEquals("<node>node-b:9090</node>", editor.edit("<node>node-a:8090</node>"));
        assertThrows(IllegalArgumentException.class, () -> new XmlSubstitutionEditor("noequals"));
    }
}
