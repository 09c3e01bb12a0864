package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Method filter of an exit call rule: the methods that both of its filters accept.
 */
public class ExitCallConfig extends BaseMatcher {

    private final BaseMatcher methodFilter;
    private final BaseMatcher classFilter;

    public ExitCallConfig(BaseMatcher methodFilter, BaseMatcher classFilter) {
        this.methodFilter = methodFilter;
        this.classFilter = classFilter;
    }

    @Override
    public boolean matches(ClassCandidate candidate) {
        return methodFilter.matches(candidate) && classFilter.matches(candidate);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExitCallConfig && ((ExitCallConfig) o).methodFilter.equals(methodFilter)
                && ((ExitCallConfig) o).classFilter.equals(classFilter);
    }

    @Override
    public int hashCode() {
        return 37 * methodFilter.hashCode() + classFilter.hashCode();
    }
}
