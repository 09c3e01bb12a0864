/*
 * Holds the state of one exit call made through a custom exit point definition. It stores the
 * definition, the entry point id and the endpoint name given at construction, plus a resolved name
 * and a pending flag that are set later. describeTarget reports the resolved name. isCacheExit
 * consults the definition's type before deferring to the superclass. Label strings for toString
 * are decoded during class initialization by the private helpers at the end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Exit call made through a custom exit point definition.
 */
public class CustomExitPointCall extends ExitCallContext {
    private final static Logger LOG = Logger.getLogger(decodeString(toCharArray("")));

    private CustomExitPointDefinition exitPointDefinition;
    private int entryPointId;
    /**
     * Stays null until setResolvedName is called, so describeTarget and toString report null
     * before then.
     */
    private String resolvedName;
    private String endpointName;
    /**
     * Defaults to false, so isComplete returns true until setPending(true) is called.
     */
    private boolean pending;

    public CustomExitPointCall(ExitCallInterceptor interceptor, CustomExitPointDefinition customExitPointDefinition, String endpointName, int entryPointId) {
        super(interceptor);
        this.exitPointDefinition = customExitPointDefinition;
        this.entryPointId = entryPointId;
        this.endpointName = endpointName;
    }


    public CustomExitPointDefinition getExitPointDefinition() {
        return exitPointDefinition;
    }

    @Override
    public String describeTarget() {
        return getResolvedName();
    }

    public int getEntryPointId() {
        return entryPointId;
    }

    public void setResolvedName(String resolvedName) {
        this.resolvedName = resolvedName;
    }

    public String getResolvedName() {
        return resolvedName;
    }

    public String getEndpointName() {
        return endpointName;
    }

    @Override
    public boolean isCacheExit() {
        // Because && binds tighter than ||, this reads as (definition non-null and its type equal
        // to the CACHE enum name) or super.isCacheExit(). A null definition therefore falls
        // through to the superclass answer instead of throwing.
        return exitPointDefinition != null &&
                exitPointDefinition.getType().equals(EnumUtils.enumName(TransactionExitPointType.CACHE,TransactionExitPointType.CACHE)) ||
              super.isCacheExit();
    }

    @Override
    public String toString() {
        // Reads the definition's name and type directly, so calling this with a null definition
        // throws NullPointerException. Unlike isCacheExit, this method has no null check. The
        // labels are taken from strings in the order 3, 1, 0, 2.
        final StringBuilder sb = new StringBuilder()
                .append(strings[3]).append(exitPointDefinition.getName()).append("").append(exitPointDefinition.getType()).append(strings[1])
                .append(entryPointId).append(strings[0])
                .append(resolvedName).append('\'').append(strings[2])
                .append(endpointName).append('\'').append('}');
        return sb.toString();
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Completion is only the inverse of the pending flag; no other state is checked.
     */
    public boolean isComplete() {
              return !pending;
        }

    /**
     * Static initializers run in textual order, so this array is filled after LOG. Nothing reads
     * it before an instance's toString runs.
     */
    private final static String[] strings = new String[] {decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray(""))};

    /**
     * Only a one-character input gets this extra XOR of its single character before decodeString
     * runs. Longer inputs pass through unchanged.
     */
    private static char[] toCharArray(final String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) { // short strings get an extra XOR on the first character
            chars[0] = (char) ((int) chars[0] ^ (int) 'h');
        }
        return chars;
    }

    /**
     * Each character is XORed with a key picked by its index modulo 5. The array is modified in
     * place, and the resulting string is interned.
     */
    private static String decodeString(final char[] chars) {
        final int lenValueToDecode = chars.length;
        char[] valueToDecode = chars;
        for (int index = 0; index < lenValueToDecode; index++) {
            final char c = valueToDecode[index];
            int key;
            switch (index % 5) {
                case 0: key = 126; break;
                case 1: key = 95; break;
                case 2: key = 18; break;
                case 3: key = 112; break;
                default: key = 104; break;
            }
            valueToDecode[index] = (char) (c ^ key);
        }
        return new String(valueToDecode).intern();
    }
}
