package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedList;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuleMatchHandlerTest {

    @Test
    void pojoRuleOnAClassMatchesItsMethodsByClassOrCalledName() {
        POJOMatchRule rule = new POJOMatchRule();
        rule.setMatchClassType(POJOMatchType.MATCHES_CLASS);
        StringMatch classMatch = new StringMatch(StringMatchType.EQUALS, ArrayList.class.getName());
        rule.setClassMatch(classMatch);
        rule.setMethodMatch(new StringMatch[] { new StringMatch(StringMatchType.EQUALS, "add") });
        RuleMatchHandler handler = new RuleMatchHandler();

        assertTrue(handler.matchesClassAndMethod(ArrayList.class, ArrayList.class.getName(), "add", rule, classMatch));
        assertFalse(handler.matchesClassAndMethod(ArrayList.class, ArrayList.class.getName(), "remove", rule, classMatch));
        assertFalse(handler.matchesClassAndMethod(LinkedList.class, LinkedList.class.getName(), "add", rule, classMatch));
        assertTrue(handler.matchesClassAndMethod(LinkedList.class, ArrayList.class.getName(), "add", rule, classMatch));
    }
}
