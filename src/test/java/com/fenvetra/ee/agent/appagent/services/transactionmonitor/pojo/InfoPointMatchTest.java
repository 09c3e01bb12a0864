package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;
import com.fenvetra.ee.controller.api.dto.InstrumentationPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InfoPointMatchTest {

    private static InfoPointMatch infoPoint(POJOMatchType type, String className, String methodName) {
        POJOMethodDefinition method = new POJOMethodDefinition();
        method.setMatchType(type);
        method.setClassName(className);
        method.setMethodName(methodName);
        InstrumentationPoint point = new InstrumentationPoint();
        point.setMethodDefinition(method);
        InfoPointGathererConfig config = new InfoPointGathererConfig();
        config.setName("checkout");
        config.setEnabled(true);
        config.setInstrumentationPoint(point);
        return new InfoPointMatch(config);
    }

    @Test
    void matchesCallsOfItsMethodOnTheClassOrASubtype() {
        InfoPointMatch onInterface = infoPoint(POJOMatchType.IMPLEMENTS_INTERFACE, Collection.class.getName(), "size");

        assertTrue(onInterface.matches(null, Collection.class.getName(), "size"));
        assertTrue(onInterface.matches(new ArrayList<Object>(), ArrayList.class.getName(), "size"));
        assertFalse(onInterface.matches(new ArrayList<Object>(), ArrayList.class.getName(), "isEmpty"));
        assertFalse(onInterface.matches("text", String.class.getName(), "size"));
        assertEquals(0, onInterface.getMetricDefinitions().length);
    }

    @Test
    void exactClassRuleIgnoresSubclasses() {
        InfoPointMatch onClass = infoPoint(POJOMatchType.MATCHES_CLASS, Collection.class.getName(), "size");

        assertFalse(onClass.matches(new ArrayList<Object>(), ArrayList.class.getName(), "size"));
    }
}
