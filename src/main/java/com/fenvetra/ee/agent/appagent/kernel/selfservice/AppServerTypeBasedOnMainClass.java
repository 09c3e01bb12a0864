package com.fenvetra.ee.agent.appagent.kernel.selfservice;

enum AppServerTypeBasedOnMainClass {
    JBOSS("JBoss", "org\\.jboss\\..*");

    private final String name;
    private final String mainClassPattern;

    AppServerTypeBasedOnMainClass(String name, String mainClassPattern) {
        this.name = name;
        this.mainClassPattern = mainClassPattern;
    }

    String getName() {
        return name;
    }

    String getMainClassPattern() {
        return mainClassPattern;
    }

    static AppServerTypeBasedOnMainClass fromMainClass(String mainClassName) {
        if (mainClassName == null) {
            return null;
        }
        for (AppServerTypeBasedOnMainClass type : values()) {
            if (mainClassName.matches(type.mainClassPattern)) {
                return type;
            }
        }
        return null;
    }
}
