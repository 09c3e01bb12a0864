/*
 * Periodic job for a CustomReceiverExitInterceptor that settles the tracker's pending log-level
 * operation and then refreshes the log monitor. A pending operation is settled when it reports
 * completion, or when its start time plus its duration has passed. On timeout, the named logger's
 * level is first set back to the saved original. Settling records SUCCESSFUL or FAILED from the
 * tracker's success flag, skips the status for id -1, and clears the pending slot so the operation
 * is settled once. The monitor update runs on every pass that is not stopped.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.PendingOperation;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

class LogOperationTask implements JavaSpecificHook {
    final CustomReceiverExitInterceptor owner;

    private static final String[] messages = new String[] { decodeToString(""), decodeToString(""),
            decodeToString(""), decodeToString("") };

    /**
     * Same XOR decoding pattern as the sibling tasks, with this class's five keys.
     */
    private static String decodeToString(String encoded) {
        char[] encrypted = encoded.toCharArray();
        for (int i = 0, il = encrypted.length; i < il; i++) {
            int modulo = i % 5;

            int key = 0;
            switch (modulo) {
            case 0:
                key = 0x48;
                break;
            case 1:
                key = 0x49;
                break;
            case 2:
                key = 0x19;
                break;
            case 3:
                key = 0x77;
                break;
            case 4:
                key = 0x09;
                break;
            }

            encrypted[i] ^= key;
        }
        return new String(encrypted).intern();
    }

    LogOperationTask(CustomReceiverExitInterceptor owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Returning here also skips the log monitor update at the end.
        if (CustomReceiverExitInterceptor.isStopped(owner)) {
            return;
        }

        try {
            PendingOperation pending = CustomReceiverExitInterceptor.getOperationTracker(owner).getPendingOperation();
            if (pending != null) {
                // A completed operation is settled without touching the logger level; only the
                // timeout branch restores the level.
                if (pending.isCompleted()) {
                    if (CustomReceiverExitInterceptor.getOperationTracker(owner).isSuccessful()) {
                        // An id of -1 means there is nothing to record; the status map is left
                        // alone, but the pending slot is still cleared below.
                        if (pending.getOperationId() != -1) {
                            CustomReceiverExitInterceptor.getOperationStatuses(owner)
                                .put(pending.getOperationId(), AppAgentOperationStatus.SUCCESSFUL);
                            // The log line is messages[1], then the operation's string form, then
                            // the success or failure suffix.
                            CustomReceiverExitInterceptor.getLogger(owner).info(messages[1] + pending + messages[3]);
                        }
                    } else {
                        if (pending.getOperationId() != -1) {
                            CustomReceiverExitInterceptor.getOperationStatuses(owner).put(pending.getOperationId(), AppAgentOperationStatus.FAILED);
                            CustomReceiverExitInterceptor.getLogger(owner).info(messages[1] + pending + messages[0]);
                        }
                    }

                    // Clearing the slot keeps the next run from settling and logging the same
                    // operation again.
                    CustomReceiverExitInterceptor.getOperationTracker(owner).setPendingOperation(null);
                } else if (System.currentTimeMillis() >= pending.getStartTime() + pending.getDuration()) {
                    // Timed out: set the level back.
                    String loggerName = pending.getLoggerName();
                    // Timeout is reached when now is at least start plus duration; for example,
                    // start 10000 and duration 5000 settle at or after 15000 ms.
                    Level level = pending.getOriginalLevel();
                    // Restores the level before recording the status, so the logger is back to
                    // normal even if the status bookkeeping throws.
                    Logger.getLogger(loggerName).setLevel(level);

                    if (CustomReceiverExitInterceptor.getOperationTracker(owner).isSuccessful()) {
                        if (pending.getOperationId() != -1) {
                            CustomReceiverExitInterceptor.getOperationStatuses(owner)
                                .put(pending.getOperationId(), AppAgentOperationStatus.SUCCESSFUL);
                            CustomReceiverExitInterceptor.getLogger(owner).info(messages[1] + pending + messages[3]);
                        }
                    } else {
                        if (pending.getOperationId() != -1) {
                            CustomReceiverExitInterceptor.getOperationStatuses(owner).put(pending.getOperationId(), AppAgentOperationStatus.FAILED);
                            CustomReceiverExitInterceptor.getLogger(owner).info(messages[1] + pending + messages[0]);
                        }
                    }
                    
                    // Clears the slot just as the completed branch does.
                    CustomReceiverExitInterceptor.getOperationTracker(owner).setPendingOperation(null);
                }
            }

            // Runs after any settling, whether or not an operation was pending.
            CustomReceiverExitInterceptor.getLogMonitor(owner).update();
        } catch (Throwable t) {
            // Catches Throwable so one failing pass does not end the periodic task.
            CustomReceiverExitInterceptor.getLogger(owner).error(messages[2], t);
        }
    }
}
