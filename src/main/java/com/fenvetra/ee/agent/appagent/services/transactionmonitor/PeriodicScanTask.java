package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.Set;

/**
 * Scans the loaded classes for the given bindings, or for the currently active ones when none are given.
 */
class PeriodicScanTask implements Runnable {
    private final TransactionClassScanner scanner;
    private final Set<InterceptorBinding> rules;

    PeriodicScanTask(TransactionClassScanner scanner, Set<InterceptorBinding> rules) {
        this.scanner = scanner;
        this.rules = rules;
    }

    public void run() {
        if (rules == null) {
            scanner.rescan();
        } else {
            TransactionClassScanner.scan(scanner, rules);
        }
    }
}
