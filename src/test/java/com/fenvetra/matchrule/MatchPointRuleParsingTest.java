package com.fenvetra.matchrule;

import com.appdynamics.javax.xml.parsers.DocumentBuilderFactory;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MatchPointRuleParsingTest {

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    void servletRuleReadsUriMethodParametersAndProperties() throws Exception {
        Element rule = parse("<match-rule enabled=\"false\" display-name=\"checkout\">"
                + "<uri match-type=\"STARTSWITH\" match-pattern=\"/shop/checkout\"/>"
                + "<http-method>post</http-method>"
                + "<parameter match-type=\"COMPARE_VALUE\"><name match-pattern=\"step\"/><value match-type=\"EQUALS\" match-pattern=\"pay\"/></parameter>"
                + "<custom-criteria><property name=\"split\" value=\"first\"/></custom-criteria>"
                + "</match-rule>");

        ServletMatchRule parsed = (ServletMatchRule) new WebMatchPointRule().parseRule(rule);

        assertFalse(parsed.isEnabled());
        assertEquals("checkout", parsed.getDisplayName());
        assertTrue(parsed.getUri().matchString("/shop/checkout/confirm"));
        assertEquals(ServletMatchRule.HttpMethod.POST, parsed.getHttpMethod());
        assertEquals(1, parsed.getParameters().length);
        assertEquals(ParameterMatchType.COMPARE_VALUE, parsed.getParameters()[0].getMatchType());
        assertTrue(parsed.getParameters()[0].getValue().matchString("pay"));
        assertEquals("first", parsed.getRuleProperties()[0].getValue());
        assertNull(parsed.getHost());
    }

    @Test
    void pojoRuleReadsClassTypeAndMethods() throws Exception {
        Element rule = parse("<match-rule>"
                + "<class-name match-class-type=\"implements_interface\" match-type=\"EQUALS\" match-pattern=\"com.acme.Job\"/>"
                + "<method-name match-type=\"STARTSWITH\" match-pattern=\"run\"/>"
                + "</match-rule>");

        POJOMatchRule parsed = (POJOMatchRule) new DefaultEntryPointDetector().parseRule(rule);

        assertTrue(parsed.isEnabled());
        assertEquals(POJOMatchType.IMPLEMENTS_INTERFACE, parsed.getMatchClassType());
        assertTrue(parsed.getClassMatch().matchString("com.acme.Job"));
        assertTrue(parsed.getMethodMatch()[0].matchString("runNightly"));
    }
}
