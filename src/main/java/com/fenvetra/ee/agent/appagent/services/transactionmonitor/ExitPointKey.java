package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * An exit point type and subtype, under which backend discovery entries are grouped.
 */
class ExitPointKey {
    private final String exitPointType;
    private final String exitPointSubType;

    ExitPointKey(ExitPointConfigurator configurator, String exitPointType, String exitPointSubType) {
        this.exitPointType = exitPointType;
        this.exitPointSubType = exitPointSubType;
    }

    String getExitPointType() {
        return exitPointType;
    }

    String getExitPointSubType() {
        return exitPointSubType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExitPointKey)) {
            return false;
        }
        ExitPointKey other = (ExitPointKey) o;
        return equal(exitPointType, other.exitPointType) && equal(exitPointSubType, other.exitPointSubType);
    }

    @Override
    public int hashCode() {
        return 31 * (exitPointType == null ? 0 : exitPointType.hashCode())
                + (exitPointSubType == null ? 0 : exitPointSubType.hashCode());
    }

    @Override
    public String toString() {
        return exitPointSubType == null ? exitPointType : exitPointType + "/" + exitPointSubType;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
