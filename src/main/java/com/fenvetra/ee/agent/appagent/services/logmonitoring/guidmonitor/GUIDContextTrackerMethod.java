package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * The kinds of static methods the GUID monitor calls: a tracker takes the method name and the GUID, a validator
 * the method name.
 */
public enum GUIDContextTrackerMethod {
    TRACKER(2),
    VALIDATOR(1);

    private final int parameterCount;

    GUIDContextTrackerMethod(int parameterCount) {
        this.parameterCount = parameterCount;
    }

    /**
     * @return the kind of method a method of this name and parameter count can be, or null when it can be none
     */
    public static GUIDContextTrackerMethod getAndValidateTrackerMethod(String methodName, int parameterCount) {
        if (methodName == null || methodName.length() == 0 || !Character.isJavaIdentifierStart(methodName.charAt(0))) {
            return null;
        }
        for (int i = 1; i < methodName.length(); i++) {
            if (!Character.isJavaIdentifierPart(methodName.charAt(i))) {
                return null;
            }
        }
        for (GUIDContextTrackerMethod kind : values()) {
            if (kind.parameterCount == parameterCount) {
                return kind;
            }
        }
        return null;
    }
}
