package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Counts instances from the JVM's class histogram, the one that jmap -histo prints, taken through the diagnostic
 * command MBean.
 */
class JmapHistoCounter implements InstanceCounter {

    static final String DIAGNOSTIC_COMMAND = "com.sun.management:type=DiagnosticCommand";
    static final String HISTOGRAM_OPERATION = "gcClassHistogram";

    public Map<String, Long> countInstances(Set<String> classNames) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        Object histogram = server.invoke(new ObjectName(DIAGNOSTIC_COMMAND), HISTOGRAM_OPERATION,
                new Object[]{new String[0]}, new String[]{String[].class.getName()});
        return parse(String.valueOf(histogram), classNames);
    }

    /**
     * Reads the lines "rank: instances bytes class-name" of a histogram for the given classes.
     */
    static Map<String, Long> parse(String histogram, Set<String> classNames) {
        Map<String, Long> counts = new HashMap<String, Long>();
        for (String line : histogram.split("\n")) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length < 4 || !fields[0].endsWith(":")) {
                continue;
            }
            String className = fields[3];
            if (classNames.contains(className)) {
                try {
                    counts.put(className, Long.valueOf(fields[1]));
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return counts;
    }
}
