/*
 * Contract for a log monitor that takes object-monitor operations for a node, exposes its keys,
 * and is driven by start, stop and flush calls.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ObjectMonitorOperation;

public interface LogMonitorHandler {

    void submit(ObjectMonitorOperation operation, int nodeId);

    String[] getKeys();

    void start();

    void stop();

    void flush();

}
