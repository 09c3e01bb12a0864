package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A transformation rule whose method filter can be replaced, and which keeps the definitions it was made from.
 */
public class InterceptorMatcher extends TransformRule {

    private volatile Object definitions;

    public void setMethodMatcher(BaseMatcher methodMatcher) {
        setFilter(methodMatcher);
    }

    public void setMethodMatcher(TransformRule methodMatcher) {
        setFilter(methodMatcher.getFilter());
    }

    public void setDefinitions(Object definitions) {
        this.definitions = definitions;
    }
}
