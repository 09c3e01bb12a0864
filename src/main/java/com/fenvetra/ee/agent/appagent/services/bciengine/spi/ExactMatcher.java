package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Matches exactly the class of the given name.
 */
public class ExactMatcher extends CompositeMatcher {

    public ExactMatcher(String className) {
        add(new ClassMatcher(className));
    }
}
