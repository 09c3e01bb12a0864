package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;

import java.util.Map;

/**
 * Applies the properties of the interception statistics: whether they are on, the reporting interval in
 * seconds, and the sample rates by interceptor class (class=rate, comma separated).
 */
class PropertyListener implements ServicePropertyListener {

    private static final String REPORT_FILE = "interception-stats.log";
    private static final String DETAIL_FILE = "interception-stats-detail.log";
    private static final String TRACE_FILE = "interception-stats-trace.log";

    @SuppressWarnings("unchecked")
    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        if (propertyName == null) {
            return;
        }
        if (propertyName.equals(InterceptionStatsReporter.configKey1)) {
            boolean enabled = propertyValue != null && Boolean.parseBoolean(propertyValue.trim());
            if (enabled && InterceptionStatsReporter.getReportOut() == null) {
                String dir = InterceptionStatsReporter.getLogsDir2();
                InterceptionStatsReporter.setReportOut(InterceptionStatsReporter.createLogStream(dir, REPORT_FILE, REPORT_FILE));
                InterceptionStatsReporter.setDetailOut(InterceptionStatsReporter.createLogStream(dir, DETAIL_FILE, DETAIL_FILE));
                InterceptionStatsReporter.setTraceOut(InterceptionStatsReporter.createLogStream(dir, TRACE_FILE, TRACE_FILE));
            }
            InterceptionStatsReporter.setEnabled(enabled);
        } else if (propertyName.equals(InterceptionStatsReporter.configKey2)) {
            if (propertyValue != null) {
                try {
                    int seconds = Integer.parseInt(propertyValue.trim());
                    if (seconds > 0) {
                        InterceptionStatsReporter.getIntervalSeconds().set(seconds);
                    }
                } catch (NumberFormatException e) {
                    InterceptionStatsReporter.getLogger().warn(propertyName + ": " + propertyValue);
                }
            }
        } else if (propertyName.equals(InterceptionStatsReporter.configKey3)) {
            Map<Class<?>, Integer> rates = InterceptionStatsReporter.getSampleRates();
            rates.clear();
            if (propertyValue != null) {
                for (String entry : propertyValue.split(",")) {
                    int separator = entry.indexOf('=');
                    if (separator <= 0) {
                        continue;
                    }
                    try {
                        Class<?> interceptorClass = Class.forName(entry.substring(0, separator).trim());
                        rates.put(interceptorClass, Integer.valueOf(entry.substring(separator + 1).trim()));
                    } catch (ClassNotFoundException e) {
                        InterceptionStatsReporter.getLogger().warn(propertyName + ": " + entry);
                    } catch (NumberFormatException e) {
                        InterceptionStatsReporter.getLogger().warn(propertyName + ": " + entry);
                    }
                }
            }
        } else {
            return;
        }
        InterceptionStatsReporter.refreshScheduler();
    }
}
