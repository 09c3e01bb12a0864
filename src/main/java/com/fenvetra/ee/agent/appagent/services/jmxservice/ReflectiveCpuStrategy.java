package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * CPU usage from a CPU time that the JVM already scales to one processor; kept for the status provider.
 */
class ReflectiveCpuStrategy extends CpuStrategy {

    protected int processors() {
        return 1;
    }

    protected void report(int percent) {
    }
}
