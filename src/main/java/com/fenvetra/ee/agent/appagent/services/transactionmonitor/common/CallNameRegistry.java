package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The display names under which classes (servlets, beans, EJBs, message
 * listeners) appear in call graphs, and the exit points that the agent has
 * seen, with the component chain and correlation that reached each one.
 */
public class CallNameRegistry {
    private static final int MAX_ENTRIES = 5000;

    private final TransactionMonitor monitor;
    private final Map<String, CallName> callNames = new ConcurrentHashMap<String, CallName>();
    private final Map<String, ExitPointEntry> exitPoints = new ConcurrentHashMap<String, ExitPointEntry>();

    public CallNameRegistry(TransactionMonitor monitor) {
        this.monitor = monitor;
    }

    public void register(String className, CallType callType, String displayName) {
        if (className == null || displayName == null) {
            return;
        }
        CallName previous = this.callNames.get(className);
        if (previous != null && previous.callType == callType && displayName.equals(previous.displayName)) {
            return;
        }
        if (previous == null && this.callNames.size() >= MAX_ENTRIES) {
            return;
        }
        this.callNames.put(className, new CallName(callType, displayName));
        SnapshotContext snapshotContext = this.monitor.getSnapshotContext();
        if (snapshotContext != null) {
            snapshotContext.recordCall(className, callType, displayName);
        }
    }

    public void record(String className, CallType callType, String displayName) {
        register(className, callType, displayName);
    }

    public void addExitPoint(String name, CallType callType, String displayName) {
        register(name, callType, displayName);
    }

    public void addExitPoint(String key, List components, TransactionExitPointType exitPointType) {
        record(key, components, exitPointType, null);
    }

    public void record(String key, List components, TransactionExitPointType exitPointType, String correlation) {
        if (key == null || (!this.exitPoints.containsKey(key) && this.exitPoints.size() >= MAX_ENTRIES)) {
            return;
        }
        List snapshot = components != null ? Collections.unmodifiableList(components) : Collections.emptyList();
        this.exitPoints.put(key, new ExitPointEntry(snapshot, exitPointType, correlation));
    }

    public CallType getCallType(String className) {
        CallName callName = this.callNames.get(className);
        return callName != null ? callName.callType : null;
    }

    private static final class CallName {
        private final CallType callType;
        private final String displayName;

        CallName(CallType callType, String displayName) {
            this.callType = callType;
            this.displayName = displayName;
        }
    }

    public static final class ExitPointEntry {
        private final List components;
        private final TransactionExitPointType exitPointType;
        private final String correlation;

        ExitPointEntry(List components, TransactionExitPointType exitPointType, String correlation) {
            this.components = components;
            this.exitPointType = exitPointType;
            this.correlation = correlation;
        }
    }
}
