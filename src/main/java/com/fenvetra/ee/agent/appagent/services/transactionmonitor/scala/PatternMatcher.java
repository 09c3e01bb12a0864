package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Matches the Scala name/value pair whose name is the given key.
 */
final class PatternMatcher {
    private final String key;

    PatternMatcher(String key) {
        this.key = key;
    }

    boolean matches(Logger logger, Object pair) {
        return key != null && key.equals(TransactionMonitorHelper.readStringFieldOf(logger, pair, "_1"));
    }

    @Override
    public String toString() {
        return "PatternMatcher[" + key + "]";
    }
}
