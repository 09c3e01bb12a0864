/*
 * Holds the class and method name taken from one stack frame, plus a call type that is set later.
 * Equality and hashing cover all three fields, so instances can be compared and kept in hash-based
 * collections. toString joins the fields with label strings that the static block builds once, at
 * class load, through a character-wise XOR routine.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.CallType;

public class CallInfo {

    private CallType callType;
    private String className;
    private String methodName;

    /**
     * These are the label fragments for toString, stored in the order that toString reads them.
     */
    private static final String[] messages;

    static {
        String[] decoded = new String[3];
        decoded[0] = xorDecode("");
        decoded[1] = xorDecode("");
        decoded[2] = xorDecode("");
        messages = decoded;
    }

    /**
     * Only the two names come from the frame; callType stays null until setCallType is called.
     */
    public CallInfo(StackTraceElement stackTraceElement) {
        this.className = stackTraceElement.getClassName();
        this.methodName = stackTraceElement.getMethodName();
    }

    public CallType getCallType() {
        return callType;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CallInfo callInfo = (CallInfo) o;

        // Enum constants are singletons, so comparing references is enough here.
        if (callType != callInfo.callType) return false;
        if (className != null ? !className.equals(callInfo.className) : callInfo.className != null) return false;
        if (methodName != null ? !methodName.equals(callInfo.methodName) : callInfo.methodName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, with a multiplier of 31 and 0 for
        // null, so equal objects always get equal hashes.
        int result = callType != null ? callType.hashCode() : 0;
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return messages[0] + callType + messages[1] + className + '\'' + messages[2] + methodName + '\'' +
                '}';
    }

    /**
     * Each char is XORed with a key that repeats every five positions: index 0 and index 5 both
     * use 11, and index 6 uses 45. The result has the same length as the input and is interned.
     */
    private static String xorDecode(String input) {
        char[] buf = input.toCharArray();
        int bufLen = buf.length;
        for (int i = 0; bufLen > i; i++) {
            int xorChar;
            switch (i % 5) {
                case 0: {
                    xorChar = 11;
                    break;
                }
                case 1: {
                    xorChar = 45;
                    break;
                }
                case 2: {
                    xorChar = 82;
                    break;
                }
                case 3: {
                    xorChar = 105;
                    break;
                }
                default: {
                    xorChar = 118;
                    break;
                }
            }
            buf[i] = (char) (buf[i] ^ xorChar);
        }
        return new String(buf).intern();
    }
}
