/*
 * Error key wrapping one int and compared by that value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

public class IntErrorKey
implements ErrorKey {
    private final int value;

    public IntErrorKey(int value) {
        this.value = value;
    }

    /**
     * Two keys are equal when their ints match, such as two keys built from 42. The hash is the
     * int itself, so that key hashes to 42.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || !(other instanceof IntErrorKey)) {
            return false;
        }
        IntErrorKey key = (IntErrorKey)other;
        return this.value == key.value;
    }

    public int hashCode() {
        return this.value;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        // The text ends with the int followed by a closing brace.
        sb.append("").append(this.value);
        sb.append('}');
        return sb.toString();
    }
}
