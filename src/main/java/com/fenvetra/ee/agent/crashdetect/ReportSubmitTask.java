package com.fenvetra.ee.agent.crashdetect;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Retries uploading the crash files and submitting the report of a crash.
 */
class ReportSubmitTask implements Runnable {

    private final CrashReporter reporter;
    private final CrashReportSink sink;
    private final List<File> crashes;
    private final Map<String, String> attributes;
    private final String oldReportId;
    private final long oldStartTime;

    ReportSubmitTask(CrashReporter reporter, CrashReportSink sink, List<File> crashes, Map<String, String> attributes,
            String oldReportId, long oldStartTime) {
        this.reporter = reporter;
        this.sink = sink;
        this.crashes = crashes;
        this.attributes = attributes;
        this.oldReportId = oldReportId;
        this.oldStartTime = oldStartTime;
    }

    public void run() {
        try {
            reporter.retryReport(sink, crashes, attributes, oldReportId, oldStartTime);
        } catch (Throwable t) {
            reporter.logger.error("Crash report retry failed", t);
        }
    }
}
