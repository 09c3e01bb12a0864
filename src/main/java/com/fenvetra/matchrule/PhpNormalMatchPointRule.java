/*
 * Parses a PHP match rule from XML: parseRule populates a fresh PHPNormalMatchRule through
 * RuleXmlHelper and then has buildRule read each request criterion into it. Alongside this, a
 * static counter and the global AFastMethodInterceptor.toggleFlag influence each other. parseRule
 * raises the counter when the flag is set, and buildRule flips the flag when the counter is
 * nonzero.
 */
package com.fenvetra.matchrule;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.normal.PHPNormalMatchRule;

public final class PhpNormalMatchPointRule extends BaseMatchPointRule {
    /**
     * Shared by every instance; within this class it is raised only by parseRule, and only while
     * the flag is set.
     */
    public static int toggleCount = 0;
    private static final String ruleType = "".intern();

    public PhpNormalMatchPointRule() {
        matchRule = this.createRule();
    }

    @Override
    public String getType() {
        return ruleType;
    }


    @Override
    public IMatchPointRule parseRule(Element ruleElem) {
        int count = PhpNormalMatchPointRule.toggleCount;

        // A new rule object is created on each parse, so values from an earlier parse do not carry
        // into this one.
        matchRule = createRule();
        RuleXmlHelper.populateRule(ruleElem, matchRule);

        ServletMatchRule rule = buildRule(ruleElem);

        boolean toggle = AFastMethodInterceptor.toggleFlag;

        // Trace: counter 0 and flag true, so buildRule leaves the flag and this raises the counter
        // to 1. On the next parse buildRule flips the flag to false, so the counter stays at 1.
        if (toggle) {
            count++;
            PhpNormalMatchPointRule.toggleCount = count;
        }
        return rule;
    }


    @Override
    protected PHPNormalMatchRule createRule() {
        return new PHPNormalMatchRule();
    }

    @Override
    public ServletMatchRule buildRule(Element ruleElem) {

        int count = PhpNormalMatchPointRule.toggleCount;

        readUri(ruleElem);

        readHttpMethod(ruleElem);

        readHost(ruleElem);

        readPort(ruleElem);

        readParameters(ruleElem);

        readHeaders(ruleElem);

        readCookies(ruleElem);

        readHostIp(ruleElem);

        readClassName(ruleElem);

        readServletName(ruleElem);

        readCustomCriteria(ruleElem);

        ServletMatchRule rule = matchRule;


        // The counter is read at entry, so the flip depends on its value before any increment in
        // the calling parseRule.
        boolean toggle = (count != 0);

        if (toggle) {

            AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;

        }

        return rule;
    }
}
