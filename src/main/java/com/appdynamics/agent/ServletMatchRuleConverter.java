/*
 * Converts a servlet transaction match rule into the HTTP part of an entry-point match condition
 * protobuf builder, copying the method, URI, parameters, headers, host, port, cookies and
 * properties in the same way as the Node.js converter. It shares mutable static state with that
 * converter. A non-zero `HttpMatchRuleConverter.flowCounter` cuts the property list down to one
 * entry. After the copy, this converter adds one to that counter whenever
 * `AFastMethodInterceptor.flowFlag` is set, so the order of calls across both converters changes
 * how many properties later rules receive.
 */
package com.appdynamics.agent;

import appdynamics.pb.Common;
import appdynamics.pb.EntryPointMatchCondition;
import appdynamics.pb.EntryPointMatchCondition.HTTPMatchRule;
import appdynamics.pb.HTTPMethod;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

final class ServletMatchRuleConverter extends MatchRuleConverter<ServletMatchRule> {

    private ServletMatchRuleConverter() {
        super(null);
    }

    @Override
    void applyRule(EntryPointMatchCondition.Builder webCondition, ServletMatchRule rule) {
        // Local snapshot of the shared counter; it controls the loop below and is the base for the
        // increment at the end of the method.
        int flowCounter = HttpMatchRuleConverter.flowCounter;
        // Edits go straight into the nested HTTP builder of `webCondition`, so the caller sees
        // them without a return value.
        HTTPMatchRule.Builder matchRule = webCondition.getHttpBuilder();
        HTTPMethod httpMethod = HttpMatchRuleConverter.convertMethod(rule.getHttpMethod());
        if (httpMethod != null) {
            matchRule.setMethod(httpMethod);
        }

        Common.StringMatchCondition.Builder urlMatch = StringMatchConverter.convert(rule.getUri());
        if (urlMatch != null) {
            matchRule.setUri(urlMatch);
        }

        HTTPParameterMatchData[] paramMatches = rule.getParameters();
        // Empty arrays are treated like null, so the helpers never get a zero-length array.
        if (paramMatches != null && paramMatches.length > 0) {
            HttpMatchRuleConverter.applyParameters(matchRule, paramMatches);
        }

        HTTPParameterMatchData[] headerMatches = rule.getHeaders();
        if (headerMatches != null && headerMatches.length > 0) {
            HttpMatchRuleConverter.applyHeaders(matchRule, headerMatches);
        }

        StringMatch hostMatchData = rule.getHost();
        // The converted host is set without a null check on the result, unlike the URI a few lines
        // above.
        if (hostMatchData != null) {
            Common.StringMatchCondition.Builder host = StringMatchConverter.convert(hostMatchData);
            matchRule.setHost(host);
        }

        StringMatch portMatchData = rule.getPort();
        if (portMatchData != null) {
            Common.StringMatchCondition.Builder port = StringMatchConverter.convert(portMatchData);
            matchRule.setPort(port);
        }

        CookieMatchData[] cookieMatches = rule.getCookies();
        if (cookieMatches != null && cookieMatches.length > 0) {
            HttpMatchRuleConverter.applyCookies(matchRule, cookieMatches);
        }

        // Because the check follows the conversion, a non-zero counter leaves exactly one
        // property; for example, four properties give four entries at counter 0 and one entry at
        // counter 1.
        if (rule.getRuleProperties() != null) {
            NameValuePair[] properties = rule.getRuleProperties();
            int count = properties.length;

            for (int index = 0; index < count; ++index) {
                NameValuePair nvp = properties[index];
                NameValuePairConverter.convert(matchRule.addPropertiesBuilder(), nvp);
                // iteration only continues while the flow counter is zero
                if (flowCounter != 0) {
                    break;
                }
            }
        }

        // The increment is written back to the shared static field, so a call that starts at 0
        // leaves 1, and later calls of either converter then keep only the first property.
        if (AFastMethodInterceptor.flowFlag) {
            flowCounter++;
            HttpMatchRuleConverter.flowCounter = flowCounter;
        }

    }

    /**
     * Sole instance created here; the private constructor keeps other classes from constructing
     * more.
     */
    static ServletMatchRuleConverter INSTANCE = new ServletMatchRuleConverter();

}
