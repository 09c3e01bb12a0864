/*
 * Per-thread counters with one call-count slot and one total-time slot per METRIC ordinal, plus a
 * start-time cell.
 */
package com.appdynamics.ee.agent.proxy;

class ThreadMetrics
{
    public HealthCounter[] callCounts =
        new HealthCounter[ProxyHealthDataHolder.METRIC.values().length];
    public HealthCounter[] totalTimes =
        new HealthCounter[ProxyHealthDataHolder.METRIC.values().length];
    HealthCounter startTime = new HealthCounter();

    public ThreadMetrics() {
        initCounters(callCounts);
        initCounters(totalTimes);
        // Constructing an instance registers it, so takeSnapshot sums it until reset clears the
        // list.
        ProxyHealthMonitor.getThreadMetrics().add(this);
    }

    private void initCounters(HealthCounter[] anArray)
    {
        final boolean s = ProxyHealthMonitor.shortCircuit;
        for (int i = 0; i < anArray.length; i++) {
            anArray[i] = new HealthCounter();
            if (s) {
                break;
            }
        }
    }

}
