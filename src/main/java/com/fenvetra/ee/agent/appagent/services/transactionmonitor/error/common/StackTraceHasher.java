/*
 * Hashes an array of stack frames by passing it to CollectionUtil.hashArray.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.util.collections.CollectionUtil;

public class StackTraceHasher {
    static int hashStackTrace(StackTraceElement[] trace) {
        return CollectionUtil.hashArray(trace);
    }
}
