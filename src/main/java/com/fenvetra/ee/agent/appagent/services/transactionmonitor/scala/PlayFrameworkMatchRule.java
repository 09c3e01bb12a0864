package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;

/**
 * The POJO match rule of the action methods of Java Play controllers.
 */
public class PlayFrameworkMatchRule extends POJOMatchRule {

    private static final String CONTROLLER_CLASS = "play.mvc.Controller";

    public static PlayFrameworkMatchRule getJavaPlayMatchRule() {
        PlayFrameworkMatchRule rule = new PlayFrameworkMatchRule();
        rule.setMatchClassType(POJOMatchType.INHERITS_FROM_CLASS);
        rule.setClassMatch(new StringMatch(StringMatchType.EQUALS, CONTROLLER_CLASS));
        return rule;
    }
}
