package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * Runs at the reporting interval and logs each transaction still in flight: its name, how long it
 * has run and where its thread is now.
 */
public class TransactionReporter implements Runnable {
    private static final Logger logger = Logger.getLogger(TransactionReporter.class);

    private final CacheMap<? extends ExitCallContext, ThreadExecutionTimer> transactions;

    public TransactionReporter(CacheMap<? extends ExitCallContext, ThreadExecutionTimer> transactions,
                               IConfigurationChannel configChannel, SnapshotContext snapshotContext) {
        this.transactions = transactions;
    }

    public void reportDiscovered(List<String> discoveredNames) {
        if (discoveredNames == null || discoveredNames.isEmpty()) {
            return;
        }
        logger.info("Business transactions discovered by the controller: " + discoveredNames);
    }

    public void run() {
        try {
            for (ExitCallContext context : transactions.getKeys()) {
                ThreadExecutionTimer timer = transactions.get(context);
                if (timer == null) {
                    continue;
                }
                logger.info("In-flight transaction " + context.getTransactionName() + " running for "
                        + TimeFormatter.formatDuration(timer.getElapsedTime()) + " on "
                        + StackTraceCapture.describe(timer.getThread()));
                if (logger.isDebugEnabled() && timer.getThread() != null) {
                    logger.debug(StackTraceCapture.dumpStack(timer.getThread()));
                }
            }
        } catch (RuntimeException e) {
            logger.error("Could not report the in-flight transactions", e);
        }
    }
}
