package com.fenvetra.ee.agent.util.scrub;

public final class SensitiveDataConfig {
    public enum Type {
        SYSTEM_PROPERTIES,
        ENVIRONMENT_VARIABLES
    }

    private SensitiveDataConfig() {
    }
}
