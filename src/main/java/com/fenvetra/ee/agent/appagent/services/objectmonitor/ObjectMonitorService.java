package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ContentDumper;

/**
 * The object monitor as its parts use it: the tracker of the objects whose content is dumped.
 */
public interface ObjectMonitorService {

    ContentDumper getTracker();
}
