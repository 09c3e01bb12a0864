/*
 * Periodic task that reports one metric per tracked object, drawing on three name maps it shares
 * by reference with its creator. A run proceeds only if AgentState reports retransforming and at
 * least one map is non-empty. It then merges the maps by object identity and either measures every
 * object through a MemoryUsageProbe, caching each scaled result by name, or re-reports the cached
 * values. tickCounter and AgentState.getActiveRequests() decide which of the two happens, and any
 * failure is logged and ends the run.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.memory.MemoryMonitor;
import com.fenvetra.ee.util.memory.MemoryUsageProbe;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class ObjectMetricReporter implements JavaSpecificHook {

    private static final String[] decodedStrings = new String[] {d(""), d(""), d(""), d(""), d(""), d(""), d(""), d("")};
    private static Logger logger = Logger.getLogger(d(""));
    private int tickCounter;
    private Map<String, Long> lastMetricValues;
    private MemoryMonitor memoryMonitor;
    private ServiceContext agentRuntime;
    /**
     * Measurements are integer-divided by this, so a measurement of 2,500,000 is reported as 2.
     */
    private int scaleDivisor = 1000000;
    private Map<Object, String> pendingNames;
    private Map<Object, String> retainedNames;
    private Map<Object, String> cachedNames;
    private Set<String> trackedNames;

    public ObjectMetricReporter(ServiceContext aMinimalAgentServicesAccess, Map<Object, String> pending, Map<Object, String> retained, Map<Object, String> cached, Set<String> tracked, MemoryMonitor memoryMonitor) {
        this.agentRuntime = aMinimalAgentServicesAccess;
        this.cachedNames = cached;
        this.pendingNames = pending;
        this.retainedNames = retained;
        this.trackedNames = tracked;
        this.memoryMonitor = memoryMonitor;
        this.tickCounter = 0;
        this.lastMetricValues = new HashMap();
    }

    public void run() {
        if (AgentState.isRetransforming() && (!this.pendingNames.isEmpty() || !this.retainedNames.isEmpty() || !this.cachedNames.isEmpty())) {
            try {
                boolean isFastPath = ServiceFlags.fastPath != 0;
                IMetricAndEventReporter reporter = this.agentRuntime.getAgent().getLifeCycleManager().getMetricReporter();
                // a full measurement is taken every getActiveRequests() ticks, otherwise the last values are re-reported
                boolean measureNow = this.tickCounter % AgentState.getActiveRequests() == 0;
                if (measureNow) {
                    // Resetting on each measuring tick keeps the counter small. If
                    // getActiveRequests() returns 3, a run measures at counter 0, reuses cached
                    // values at 1 and 2, then measures again. A zero return makes the modulo
                    // throw, and the catch below logs it.
                    this.tickCounter = 0;
                }
                IdentityHashMap namesByObject = new IdentityHashMap();
                // Later putAll calls overwrite earlier ones, so for an object in several maps the
                // retained name wins over pending, and pending wins over cached. Identity keys
                // keep equal but distinct objects as separate entries.
                namesByObject.putAll(this.cachedNames);
                namesByObject.putAll(this.pendingNames);
                namesByObject.putAll(this.retainedNames);
                MemoryUsageProbe probe = this.memoryMonitor.newProbe();
                for (Object trackedObject : namesByObject.keySet()) {
                    String metricName = (String) namesByObject.get(trackedObject);
                    if (measureNow) {
                        long measureStart = System.currentTimeMillis();
                        // The tracked setting lives on the single probe, so it is reset before
                        // each measurement to match that object's name.
                        probe.setTracked(this.trackedNames.contains(metricName));
                        long metricValue = probe.measure(trackedObject, metricName, -1) / ((long) this.scaleDivisor);
                        // Values are cached by name, so objects that share a name overwrite each
                        // other, and the last one measured is what later ticks re-report.
                        this.lastMetricValues.put(metricName, Long.valueOf(metricValue));
                        reporter.reportAverageMetric(metricName, metricValue);
                        if (logger.isDebugEnabled()) {
                            logger.debug(decodedStrings[1] + metricName + decodedStrings[0] + metricValue + decodedStrings[2] + (System.currentTimeMillis() - measureStart));
                        }
                        if (isFastPath) {
                            Long lastValue = this.lastMetricValues.get(metricName);
                            if (lastValue != null) {
                                reporter.reportAverageMetric(metricName, lastValue.longValue());
                            }
                            if (logger.isDebugEnabled()) {
                                logger.debug(decodedStrings[4] + metricName + decodedStrings[3] + lastValue);
                            }
                        }
                    } else {
                        // An object that has never been measured has no cached value, so it is not
                        // reported until the next measuring tick; the debug line shows null for
                        // it.
                        Long lastValue = this.lastMetricValues.get(metricName);
                        if (lastValue != null) {
                            reporter.reportAverageMetric(metricName, lastValue.longValue());
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug(decodedStrings[4] + metricName + decodedStrings[3] + lastValue);
                        }
                    }
                    if (isFastPath) {
                        // With fastPath non-zero, only the first entry of the merged map is
                        // handled in a run.
                        break;
                    }
                }
                this.tickCounter++;
            } catch (Throwable th) {
                // A failure skips the tickCounter increment, so the next run repeats the same
                // measure-or-reuse decision.
                logger.error(decodedStrings[7], th);
            }
        } else if (logger.isDebugEnabled()) {
            // Only the pending map's size is logged here, even when the other maps are the
            // non-empty ones.
            logger.debug(decodedStrings[5] + AgentState.isRetransforming() + decodedStrings[6] + this.pendingNames.size() + "");
        }
    }

    // Decodes an obfuscated string constant.
    private static String d(String str) {
        char[] toCharArray = str.toCharArray();
        int length = toCharArray.length;
        // One-character inputs get an extra XOR before the loop, which cycles through five key
        // characters by index mod 5.
        if (length == 1) {
            toCharArray[0] = (char) (toCharArray[0] ^ 'm');
        }
        char[] cArr = toCharArray;
        int r3 = 0;
        while (length > r3) {
            char c;
            char c2 = cArr[r3];
            int i = r3 % 5;
            switch (i) {
                case 0:
                    c = ',';
                    break;
                case 1:
                    c = 'l';
                    break;
                case 2:
                    c = 'H';
                    break;
                case 3:
                    c = '\\';
                    break;
                default:
                    c = 'm';
                    break;
            }
            cArr[r3] = (char) (c2 ^ c);
            r3++;
        }
        return new String(cArr).intern();
    }
}
