package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.EventListener;
import com.fenvetra.util.org.apache.log4j.Level;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides whether an intercepted exception is logged: every time, the first
 * time for a logger and exception class only, or never.
 */
public class LogPolicyProvider {
    private static final int LOG_ALL = 0;
    private static final int LOG_FIRST = 1;
    private static final int MAX_KEYS = 10000;

    private final PolicyManager policyManager = new PolicyManager();

    public PolicyManager getPolicyManager() {
        return this.policyManager;
    }

    public static final class PolicyManager {
        private final LogPolicy defaultPolicy = new LogPolicy();

        public LogPolicy getDefaultPolicy() {
            return this.defaultPolicy;
        }
    }

    public static final class LogPolicy {
        private final Set<Object> seen = Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>());

        public short checkLogPolicy(Object key, int policy, Level level) {
            if (policy == LOG_ALL) {
                return EventListener.RESULT_LOG;
            }
            if (policy == LOG_FIRST) {
                if (this.seen.size() >= MAX_KEYS) {
                    this.seen.clear();
                }
                return this.seen.add(key) ? EventListener.RESULT_LOG : EventListener.RESULT_SUPPRESS;
            }
            return EventListener.RESULT_SUPPRESS;
        }
    }
}
