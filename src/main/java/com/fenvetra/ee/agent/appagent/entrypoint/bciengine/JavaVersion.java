package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Major version of the running Java platform.
 */
public enum JavaVersion {
    JAVA_15,
    JAVA_16,
    JAVA_7_OR_LATER;

    private static final JavaVersion current = parse(System.getProperty("java.specification.version"));

    static JavaVersion parse(String specVersion) {
        if ("1.5".equals(specVersion)) {
            return JAVA_15;
        }
        if ("1.6".equals(specVersion)) {
            return JAVA_16;
        }
        return JAVA_7_OR_LATER;
    }

    public static JavaVersion getJavaVersion() {
        return current;
    }
}
