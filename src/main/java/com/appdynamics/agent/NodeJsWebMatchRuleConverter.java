/*
 * Converts a Node.js web transaction match rule into the HTTP part of an entry-point match
 * condition protobuf builder. The single `applyRule` method copies the method, URI, parameters,
 * headers, host, port, cookies and rule properties in that order, and skips each piece that is
 * absent. Field-level conversion is delegated to the static helpers on `HttpMatchRuleConverter`,
 * `StringMatchConverter` and `NameValuePairConverter`. Two static values are also shared with
 * `ServletMatchRuleConverter`: `HttpMatchRuleConverter.flowCounter` decides how many properties
 * are copied, and this method may flip `AFastMethodInterceptor.flowFlag`, which that converter
 * reads.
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
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.nodeJS.web.NodeJSWebMatchRule;

final class NodeJsWebMatchRuleConverter extends MatchRuleConverter<NodeJSWebMatchRule> {

    private NodeJsWebMatchRuleConverter() {
        super(null);
    }

    @Override
    void applyRule(EntryPointMatchCondition.Builder webCondition, NodeJSWebMatchRule matchRule) {
        // The shared counter is read once here, so the value at entry governs the whole property
        // loop even if the static field changes during the call.
        int flowCounter = HttpMatchRuleConverter.flowCounter;
        // `getHttpBuilder` returns the nested builder owned by `webCondition`, so every setter
        // below changes the caller's condition directly and nothing needs to be returned.
        HTTPMatchRule.Builder matchRuleProtoBuilder = webCondition.getHttpBuilder();
        // The method is set only when `convertMethod` yields a value, so the proto field stays
        // unset rather than being set to a default.
        HTTPMethod httpMethod = HttpMatchRuleConverter.convertMethod(matchRule.getHttpMethod());
        if (httpMethod != null) {
            matchRuleProtoBuilder.setMethod(httpMethod);
        }

        Common.StringMatchCondition.Builder urlMatch = StringMatchConverter.convert(matchRule.getUri());
        if (urlMatch != null) {
            matchRuleProtoBuilder.setUri(urlMatch);
        }

        HTTPParameterMatchData[] paramMatches = matchRule.getParameters();
        // Null and empty arrays are both skipped, so the `HttpMatchRuleConverter` helpers are only
        // ever called with at least one element.
        if (paramMatches != null && paramMatches.length > 0) {
            HttpMatchRuleConverter.applyParameters(matchRuleProtoBuilder, paramMatches);
        }

        HTTPParameterMatchData[] headerMatches = matchRule.getHeaders();
        if (headerMatches != null && headerMatches.length > 0) {
            HttpMatchRuleConverter.applyHeaders(matchRuleProtoBuilder, headerMatches);
        }

        StringMatch hostMatchData = matchRule.getHost();
        // Unlike the URI, the converted host is passed to `setHost` without checking the result
        // for null; only the source value is checked.
        if (hostMatchData != null) {
            Common.StringMatchCondition.Builder host = StringMatchConverter.convert(hostMatchData);
            matchRuleProtoBuilder.setHost(host);
        }

        StringMatch portMatchData = matchRule.getPort();
        if (portMatchData != null) {
            Common.StringMatchCondition.Builder port = StringMatchConverter.convert(portMatchData);
            matchRuleProtoBuilder.setPort(port);
        }

        CookieMatchData[] cookieMatches = matchRule.getCookies();
        if (cookieMatches != null && cookieMatches.length > 0) {
            HttpMatchRuleConverter.applyCookies(matchRuleProtoBuilder, cookieMatches);
        }

        // Each property is converted into a freshly added properties entry, and the counter is
        // checked only after that, so a non-zero counter still copies exactly one; for example,
        // three properties give three entries with a counter of 0 and one entry with a counter of
        // 2.
        if (matchRule.getRuleProperties() != null) {
            NameValuePair[] properties = matchRule.getRuleProperties();
            int count = properties.length;

            for (int index = 0; index < count; ++index) {
                NameValuePair nvp = properties[index];
                NameValuePairConverter.convert(matchRuleProtoBuilder.addPropertiesBuilder(), nvp);
                // leaving early on a non-zero flow counter flips the interceptor flag
                if (flowCounter != 0) {
                    // The flag changes only when there is at least one property and the counter is
                    // non-zero, and `ServletMatchRuleConverter` uses this flag to decide whether
                    // to raise the counter.
                    AFastMethodInterceptor.flowFlag = !AFastMethodInterceptor.flowFlag;
                    break;
                }
            }
        }

    }

    /**
     * This is the only instance created in the shown code, and the private constructor keeps other
     * classes from making more.
     */
    static NodeJsWebMatchRuleConverter INSTANCE = new NodeJsWebMatchRuleConverter();

}
