package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * Creates the match rules of the configured methods.
 */
public final class MatchRuleFactory {

    private MatchRuleFactory() {
    }

    public static MatchRule createRule(POJOMatchType matchType, String className, String methodName,
                                       List<String> parameters, boolean noArgs, String recursiveMatchWithinClass,
                                       Logger logger) {
        TransformRule rule = InterceptorFactory.createMatcher(matchType, className, methodName, parameters, noArgs,
                recursiveMatchWithinClass, logger);
        return rule == null ? null : new MatchRule(rule);
    }
}
