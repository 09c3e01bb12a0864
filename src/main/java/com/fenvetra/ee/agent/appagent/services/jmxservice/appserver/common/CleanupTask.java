package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;

import java.util.Map;

/**
 * The cleanup that the JMX service schedules when its configuration asks for one. Nothing names what it cleans,
 * so it removes nothing; {@link #threshold} keeps the configured value.
 */
public class CleanupTask implements Runnable {

    public static volatile int threshold = 20;

    public CleanupTask(IKernel kernel, Map<String, String> settings) {
    }

    public void run() {
    }
}
