package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Runs once a report interval: logs the error statistics and lets the reporter log a full queue or a filtered
 * error again in the next interval.
 */
class ErrorReportTask implements Runnable {
    private static final Logger log = Logger.getLogger(ErrorReportTask.class.getName());

    private final ErrorReporter reporter;
    private final ErrorEventProcessor processor;

    ErrorReportTask(ErrorReporter reporter, ErrorEventProcessor processor) {
        this.reporter = reporter;
        this.processor = processor;
    }

    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Error statistics: " + this.processor.getStatistics());
        }
        this.reporter.queueFullLogged = true;
        this.reporter.filteredLogged = true;
        this.processor.resetCounters();
    }
}
