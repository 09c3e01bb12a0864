package com.appdynamics.agent;

import appdynamics.pb.Common;
import appdynamics.pb.EntryPointMatchCondition.HTTPMatchRule;
import appdynamics.pb.HTTPMethod;
import appdynamics.pb.KeyValueMatch;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * The parts of an HTTP match rule that servlet and Node.js rules share.
 */
final class HttpMatchRuleConverter {
    static int flowCounter;

    private HttpMatchRuleConverter() {
    }

    static HTTPMethod convertMethod(ServletMatchRule.HttpMethod method) {
        return method == null ? null : HTTPMethod.valueOf(method.name());
    }

    static void applyParameters(HTTPMatchRule.Builder rule, HTTPParameterMatchData[] parameters) {
        for (HTTPParameterMatchData parameter : parameters) {
            rule.addParams(toKeyValueMatch(parameter.getMatchType(), parameter.getName(), parameter.getValue(), KeyValueMatch.Source.PARAMETER));
        }
    }

    static void applyHeaders(HTTPMatchRule.Builder rule, HTTPParameterMatchData[] headers) {
        for (HTTPParameterMatchData header : headers) {
            rule.addHeaders(toKeyValueMatch(header.getMatchType(), header.getName(), header.getValue(), KeyValueMatch.Source.HEADER));
        }
    }

    static void applyCookies(HTTPMatchRule.Builder rule, CookieMatchData[] cookies) {
        for (CookieMatchData cookie : cookies) {
            rule.addCookies(toKeyValueMatch(cookie.getMatchType(), cookie.getName(), cookie.getValue(), KeyValueMatch.Source.COOKIE));
        }
    }

    private static KeyValueMatch toKeyValueMatch(ParameterMatchType type, StringMatch name, StringMatch value, KeyValueMatch.Source source) {
        KeyValueMatch.Builder match = KeyValueMatch.newBuilder().setSource(source);
        Common.StringMatchCondition.Builder key = StringMatchConverter.convert(name);
        if (key != null) {
            if (type == ParameterMatchType.CHECK_FOR_NON_EXISTENCE) {
                key.setIsNot(!key.getIsNot());
            }
            match.setKey(key);
        }
        if (type == ParameterMatchType.COMPARE_VALUE) {
            Common.StringMatchCondition.Builder valueMatch = StringMatchConverter.convert(value);
            if (valueMatch != null) {
                match.setMatch(valueMatch);
            }
        }
        return match.build();
    }
}
