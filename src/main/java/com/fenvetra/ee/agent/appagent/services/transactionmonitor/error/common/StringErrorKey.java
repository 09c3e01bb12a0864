/*
 * Error key wrapping a string; it equals any other StringErrorKey holding an equal string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

public class StringErrorKey
implements ErrorKey {
    String value;

    public StringErrorKey(String value) {
        this.value = value;
    }

    /**
     * The value must be non-null, because both this method and hashCode call methods on it. Hashes
     * match String.hashCode of the value.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StringErrorKey)) {
            return false;
        }
        StringErrorKey that = (StringErrorKey)other;
        return this.value.equals(that.value);
    }

    public int hashCode() {
        return this.value.hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        // The text shows the value, then a single quote, then a closing bracket.
        sb.append("").append(this.value).append('\'');
        sb.append(']');
        return sb.toString();
    }
}
