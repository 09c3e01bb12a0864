package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Method filter that accepts the methods of a class, leaving out its constructors and static initializer.
 */
public class DefaultMatcher extends BaseMatcher {

    @Override
    public boolean matches(ClassCandidate candidate) {
        String name = candidate.getMethodName();
        return !"<init>".equals(name) && !"<clinit>".equals(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DefaultMatcher;
    }

    @Override
    public int hashCode() {
        return DefaultMatcher.class.hashCode();
    }
}
