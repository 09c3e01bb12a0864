package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.PendingOperation;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owner of the log level operations: the pending operation, the status of each operation and the log monitor
 * updated after each.
 */
public class CustomReceiverExitInterceptor {

    private static final Logger LOG = Logger.getLogger(CustomReceiverExitInterceptor.class.getName());

    private final OperationTracker operationTracker = new OperationTracker();
    private final Map<Long, AppAgentOperationStatus> operationStatuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
    private final LogMonitor logMonitor;
    private volatile boolean stopped;

    public CustomReceiverExitInterceptor(LogMonitor logMonitor) {
        this.logMonitor = logMonitor;
    }

    public void stop() {
        stopped = true;
    }

    static boolean isStopped(CustomReceiverExitInterceptor owner) {
        return owner.stopped;
    }

    static OperationTracker getOperationTracker(CustomReceiverExitInterceptor owner) {
        return owner.operationTracker;
    }

    static Map<Long, AppAgentOperationStatus> getOperationStatuses(CustomReceiverExitInterceptor owner) {
        return owner.operationStatuses;
    }

    static Logger getLogger(CustomReceiverExitInterceptor owner) {
        return LOG;
    }

    static LogMonitor getLogMonitor(CustomReceiverExitInterceptor owner) {
        return owner.logMonitor;
    }

    static final class OperationTracker {

        private volatile PendingOperation pendingOperation;
        private volatile boolean successful;

        PendingOperation getPendingOperation() {
            return pendingOperation;
        }

        void setPendingOperation(PendingOperation pendingOperation) {
            this.pendingOperation = pendingOperation;
        }

        boolean isSuccessful() {
            return successful;
        }
    }
}
