package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * A configured custom exit call: the class (matched by name, interface or
 * superclass) and method that make it, and the name it is reported under.
 */
public class ExitCallRule {
    public static int flowCounter;
    public static int loopGuard;

    private final String name;
    private final String className;
    private final String methodName;
    private final POJOMatchType matchType;
    private final boolean crossApp;

    public ExitCallRule(String name, String className, String methodName, POJOMatchType matchType, boolean crossApp) {
        this.name = name;
        this.className = className;
        this.methodName = methodName;
        this.matchType = matchType;
        this.crossApp = crossApp;
    }

    public String getName() {
        return this.name;
    }

    public String getClassName() {
        return this.className;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public POJOMatchType getMatchType() {
        return this.matchType;
    }

    public boolean isCrossApp() {
        return this.crossApp;
    }

    @Override
    public String toString() {
        return "ExitCallRule[" + this.name + ": " + this.matchType + " " + this.className + "." + this.methodName
                + (this.crossApp ? ", cross app" : "") + "]";
    }
}
