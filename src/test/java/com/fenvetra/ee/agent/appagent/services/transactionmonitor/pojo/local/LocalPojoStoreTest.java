package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalPojoStoreTest {

    private static LocalPojoStore load(String text) throws Exception {
        LocalPojoStore store = new LocalPojoStore();
        store.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return store;
    }

    @Test
    void groupsDefinitionsByEntryAsAgentLocalPojoRules() throws Exception {
        LocalPojoStore store = load("# comment\n"
                + "batch;Run job;MATCHES_CLASS;com.acme.Job;run\n"
                + "\n"
                + "batch;Stop job;IMPLEMENTS_INTERFACE;com.acme.Stoppable;stop\n"
                + "mail;Send;MATCHES_CLASS;com.acme.Mailer;send\n");

        assertEquals(2, store.getAll().size());
        List<CustomMatchPointDefinition> batch = store.get("batch").getMatchPointDefinitions();
        assertEquals(2, batch.size());
        CustomMatchPointDefinition stop = batch.get(1);
        assertEquals("Stop job", stop.getBusinessTransactionName());
        assertTrue(stop.isLocalToAgent());
        assertTrue(stop.isEnabled());
        POJOMatchRule rule = (POJOMatchRule) stop.getMatchPointRule();
        assertEquals(POJOMatchType.IMPLEMENTS_INTERFACE, rule.getMatchClassType());
        assertTrue(rule.getClassMatch().matchString("com.acme.Stoppable"));
        assertTrue(rule.getMethodMatch()[0].matchString("stop"));
    }

    @Test
    void skipsMalformedLinesAndUnknownMatchTypes() throws Exception {
        LocalPojoStore store = load("broken;line\n"
                + "x;Bad type;NO_SUCH_TYPE;com.acme.A;a\n"
                + "ok;Good;MATCHES_CLASS;com.acme.B;b\n");

        assertNull(store.get("x"));
        assertNull(store.get("broken"));
        assertEquals(1, store.getAll().size());
        assertEquals(1, store.get("ok").getMatchPointDefinitions().size());
    }
}
