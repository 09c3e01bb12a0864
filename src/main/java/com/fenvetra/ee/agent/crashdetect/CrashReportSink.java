package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Map;

/**
 * Where a crash reporter uploads the crash files and submits its report: the controller the agent talked to.
 */
public interface CrashReportSink {

    void onCrash(CrashReporter reporter, Map<String, String> loggedMessages, Map<String, String> reportFiles, String message, long startTime);

    String getControllerHost2();

    int getControllerPort2();

    String getAccountKey();

    Scheduler getConfiguration();

    default String getHost() {
        return getControllerHost2();
    }

    default int getPort() {
        return getControllerPort2();
    }

    default String getAccessKey() {
        return getAccountKey();
    }

    default Scheduler getScheduler() {
        return getConfiguration();
    }

    default String getUniqueHostId() {
        return PropertyUtil.getUniqueHostId();
    }

    default void submit(CrashReporter reporter, Map<String, String> attributes, Map<String, String> uploadedFiles, String oldReportId, long oldStartTime) {
        onCrash(reporter, attributes, uploadedFiles, oldReportId, oldStartTime);
    }
}
