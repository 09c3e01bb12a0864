package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StringMatchTest {

    @Test
    void eachMatchTypeAppliesItsRule() {
        assertTrue(new StringMatch(StringMatchType.EQUALS, "com.acme.Shop").matchString("com.acme.Shop"));
        assertFalse(new StringMatch(StringMatchType.EQUALS, "com.acme.Shop").matchString("com.acme.Shop2"));
        assertTrue(new StringMatch(StringMatchType.STARTSWITH, "com.acme.").matchString("com.acme.Shop"));
        assertTrue(new StringMatch(StringMatchType.ENDS_WITH, "Servlet").matchString("LoginServlet"));
        assertTrue(new StringMatch(StringMatchType.CONTAINS, "acme").matchString("com.acme.Shop"));
        assertTrue(new StringMatch(StringMatchType.MATCHES_REGEX, "/api/v[0-9]+/.*").matchString("/api/v2/orders"));
        assertTrue(new StringMatch(StringMatchType.IS_NOT_EMPTY, null).matchString("x"));
        assertFalse(new StringMatch(StringMatchType.IS_NOT_EMPTY, null).matchString(""));
    }

    @Test
    void inListSplitsThePatternOnCommas() {
        StringMatch match = new StringMatch(StringMatchType.INLIST, "javax.jms.Queue, javax.jms.Topic");
        assertEquals(2, match.getInList().length);
        assertTrue(match.matchString("javax.jms.Topic"));
        assertFalse(match.matchString("javax.jms"));
        assertTrue(new StringMatch(StringMatchType.IN_LIST, "a,b").matchString("b"));
    }

    @Test
    void inverseNegatesAndNullNeverMatchesAPattern() {
        StringMatch inverse = new StringMatch(StringMatchType.STARTSWITH, "java.", true);
        assertFalse(inverse.matchString("java.lang.String"));
        assertTrue(inverse.matchString("com.acme.Shop"));
        assertFalse(new StringMatch(StringMatchType.EQUALS, "x").matchString(null));
        assertTrue(StringMatch.ALWAYS_MATCH.matchString("anything"));
    }

    @Test
    void typeNamesFromConfigurationAreParsed() {
        StringMatch match = new StringMatch("startswith", "/shop");
        assertEquals(StringMatchType.STARTSWITH, match.getMatchType());
        StringMatch extended = new StringMatch();
        extended.setExtendedMatchType("CONTAINS");
        extended.setExtendedMatchPattern("cart");
        assertTrue(extended.matchString("/shop/cart/add"));
        assertThrows(IllegalArgumentException.class, () -> new StringMatch("LIKE", "x"));
    }
}
