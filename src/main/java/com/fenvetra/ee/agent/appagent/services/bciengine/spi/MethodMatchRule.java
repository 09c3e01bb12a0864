package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A custom match point rule: the classes that a class rule selects, and the methods that the method matches
 * added to it select.
 */
public class MethodMatchRule extends TransformRule {

    protected MethodMatchRule(TransformRule classRule) {
        setMatcher(classRule.getMatcher());
        setScope(classRule.getScope());
        setOrigin(classRule.getOrigin());
        setFilter(classRule.getFilter());
        setClassName(classRule.getClassName());
    }

    /**
     * Restricts the rule to the methods that the method matcher selects.
     */
    public void addMethodMatch(MethodMatcher methodMatch) {
        if (methodMatch.getFilter() != null) {
            addCondition(methodMatch.getFilter());
        }
        if (methodMatch.getOrigin() != null) {
            addCondition(methodMatch.getOrigin());
        }
    }
}
