/*
 * Periodic job that drives log collection for a LogMonitorManager session until the session has
 * run its allowed number of iterations. Each run returns early if the owner is stopped or has no
 * session. Otherwise it either marks the session expired and turns off the registered
 * ScheduledTask, or runs one collector pass and counts it. Expiry stops the schedule only if
 * setListener was called first. Any Throwable is logged, so a failed pass never leaves run.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.ScheduledTask;

class LogMaintenanceTask implements JavaSpecificHook {
    final LogMonitorManager owner;
    private ScheduledTask listener;

    private static final String[] messages = new String[] { decodeToString(""),
            decodeToString(""), decodeToString("") };

    /**
     * Uses the same in-place XOR scheme as the other classes in this package, with its own
     * five-key cycle indexed by position modulo 5.
     */
    private static String decodeToString(String encoded) {
        char[] encrypted = encoded.toCharArray();
        for (int i = 0, il = encrypted.length; i < il; i++) {
            int modulo = i % 5;

            int key = 0;
            switch (modulo) {
            case 0:
                key = 0x3c;
                break;
            case 1:
                key = 0x5b;
                break;
            case 2:
                key = 0x5e;
                break;
            case 3:
                key = 0x7b;
                break;
            case 4:
                key = 0x0b;
                break;
            }

            encrypted[i] ^= key;
        }
        return new String(encrypted).intern();
    }

    LogMaintenanceTask(LogMonitorManager owner) {
        this.owner = owner;
        this.listener = null;
    }

    /**
     * Supplies the schedule handle that is deactivated when the session expires.
     */
    public void setListener(ScheduledTask l) {
        this.listener = l;
    }

    @Override
    public void run() {
        if (LogMonitorManager.isStopped(owner)) {
            return;
        }

        try {
            if (LogMonitorManager.getSession(owner) == null) {
                return;
            }

            // The check runs before collecting, so with a maximum of 5 the passes at counts 0
            // through 4 collect, and the run that sees count 5 expires the session. That gives
            // exactly the maximum number of passes.
            if (LogMonitorManager.getSession(owner).getIterationCount() >= LogMonitorManager.getSession(owner).getMaxIterations()) {
                LogMonitorManager.getSession(owner).setExpired(true);
                if (this.listener == null) {
                    return;
                }
                this.listener.setActive(false);
                return;
            }

            if (LogMonitorManager.getLogger(owner).isDebugEnabled()) {
                LogMonitorManager.getLogger(owner).debug(messages[0]);
            }

            LogMonitorManager.getCollector(owner).collect();
            // The count goes up only after collect returns normally. A pass that throws is logged
            // by the catch below and does not use up an iteration.
            LogMonitorManager.getSession(owner).incrementIterationCount();

            if (LogMonitorManager.getLogger(owner).isDebugEnabled()) {
                LogMonitorManager.getLogger(owner).debug(messages[1]);
            }
        } catch (Throwable t) {
            LogMonitorManager.getLogger(owner).error(messages[2], t);
        }
    }
}
