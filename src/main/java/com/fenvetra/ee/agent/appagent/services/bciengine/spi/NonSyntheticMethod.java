package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Method filter that leaves out the synthetic and bridge methods that the compiler generates.
 */
public class NonSyntheticMethod extends BaseMatcher {

    private static final int SYNTHETIC = 0x1000;
    private static final int BRIDGE = 0x0040;

    @Override
    public boolean matches(ClassCandidate candidate) {
        return (candidate.getModifiers() & (SYNTHETIC | BRIDGE)) == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NonSyntheticMethod;
    }

    @Override
    public int hashCode() {
        return NonSyntheticMethod.class.hashCode();
    }
}
