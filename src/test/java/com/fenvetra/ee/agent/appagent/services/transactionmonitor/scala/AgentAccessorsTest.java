package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentAccessorsTest {

    @Test
    void queryParametersAreDecodedAndRepeatedNamesKept() {
        Map<String, String[]> params = AgentAccessors.parseQuery("q=a%20b&id=1&id=2&flag&bad=%zz");

        assertArrayEquals(new String[] { "a b" }, params.get("q"));
        assertArrayEquals(new String[] { "1", "2" }, params.get("id"));
        assertArrayEquals(new String[] { "" }, params.get("flag"));
        assertArrayEquals(new String[] { "%zz" }, params.get("bad"));
        assertTrue(AgentAccessors.parseQuery("null").isEmpty());
        assertTrue(AgentAccessors.parseQuery(null).isEmpty());
    }
}
