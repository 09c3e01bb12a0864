package com.appdynamics.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appdynamics.pb.Common;
import appdynamics.pb.EntryPointMatchCondition;
import appdynamics.pb.HTTPMethod;
import appdynamics.pb.KeyValueMatch;
import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import org.junit.jupiter.api.Test;

class ProtobufConfigTest {

    @Test
    void sendsTheCustomHttpRulesOfTheControllerToTheAgent() throws Exception {
        ServletMatchRule checkout = new ServletMatchRule();
        checkout.setHttpMethod(ServletMatchRule.HttpMethod.POST);
        checkout.setUri(new StringMatch(StringMatchType.STARTS_WITH, "/checkout"));
        checkout.setHeaders(new HTTPParameterMatchData[] {new HTTPParameterMatchData(ParameterMatchType.COMPARE_VALUE,
                new StringMatch(StringMatchType.IS, "X-Tenant"), new StringMatch(StringMatchType.IS, "gold"))});
        checkout.setCookies(new CookieMatchData[] {new CookieMatchData(ParameterMatchType.CHECK_FOR_NON_EXISTENCE,
                new StringMatch(StringMatchType.IS, "trial"), null)});
        checkout.setRuleProperties(new NameValuePair[] {new NameValuePair("segment", "2")});
        ServletMatchRule disabled = new ServletMatchRule();
        disabled.setEnabled(false);
        TransactionMatchPointConfig config = new TransactionMatchPointConfig();
        config.setEnabled(true);
        config.setEntryPointType(TransactionEntryPointType.PYTHON_WEB);
        config.addCustomMatchPointDefinition(new CustomMatchPointDefinition("Checkout", checkout));
        config.addCustomMatchPointDefinition(new CustomMatchPointDefinition("Old", disabled));

        PHPAgentProtobufs.TransactionConfig.Builder builder = PHPAgentProtobufs.TransactionConfig.newBuilder();
        ProtobufConfig.applyMatchPointConfig(builder, config);
        PHPAgentProtobufs.TransactionConfig sent = PHPAgentProtobufs.TransactionConfig.parseFrom(builder.build().toByteArray());

        assertTrue(sent.getEnabled());
        assertEquals("PYTHON_WEB", sent.getEntryPointType());
        assertEquals(1, sent.getCustomMatchRulesCount());
        assertEquals("Checkout", sent.getCustomMatchRules(0).getBtName());
        EntryPointMatchCondition.HTTPMatchRule http = sent.getCustomMatchRules(0).getCondition().getHttp();
        assertEquals(HTTPMethod.POST, http.getMethod());
        assertEquals(Common.StringMatchCondition.Type.STARTS_WITH, http.getUri().getType());
        assertEquals("/checkout", http.getUri().getMatchStrings(0));
        KeyValueMatch header = http.getHeaders(0);
        assertEquals(KeyValueMatch.Source.HEADER, header.getSource());
        assertEquals("X-Tenant", header.getKey().getMatchStrings(0));
        assertEquals("gold", header.getMatch().getMatchStrings(0));
        KeyValueMatch cookie = http.getCookies(0);
        assertTrue(cookie.getKey().getIsNot());
        assertFalse(cookie.hasMatch());
        assertEquals("segment", http.getProperties(0).getName());
        assertEquals("2", http.getProperties(0).getValue());
    }

    @Test
    void sendsEachMatchTypeUnderEitherOfItsNames() {
        for (StringMatchType type : StringMatchType.values()) {
            assertEquals(StringMatchConverter.convert(new StringMatch(type.getBaseType(), "x")).getType(),
                    StringMatchConverter.convert(new StringMatch(type, "x")).getType());
        }
        assertEquals(Common.StringMatchCondition.Type.IS_IN_LIST,
                StringMatchConverter.convert(new StringMatch(StringMatchType.INLIST, "a,b")).getType());
    }
}
