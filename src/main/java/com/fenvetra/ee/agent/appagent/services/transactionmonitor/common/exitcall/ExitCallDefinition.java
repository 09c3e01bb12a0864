package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * A method that makes exit calls: the class it is matched on (by name,
 * superclass or interface) and its name.
 */
public class ExitCallDefinition extends MessageReceiverDefinition {
    private final String className;
    private final String methodName;
    private final POJOMatchType matchType;

    public ExitCallDefinition(String className, String methodName, POJOMatchType matchType) {
        this(className, methodName, matchType, "0");
    }

    public ExitCallDefinition(String className, String methodName, POJOMatchType matchType, String paramIndex) {
        super(paramIndex);
        this.className = className;
        this.methodName = methodName;
        this.matchType = matchType;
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

    @Override
    public String toString() {
        return this.matchType + " " + this.className + "." + this.methodName;
    }
}
