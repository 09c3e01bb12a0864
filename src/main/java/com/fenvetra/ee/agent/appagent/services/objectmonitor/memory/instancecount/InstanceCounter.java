package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import java.util.Map;
import java.util.Set;

/**
 * Counts the live instances of classes in the heap.
 */
interface InstanceCounter {

    Map<String, Long> countInstances(Set<String> classNames) throws Exception;
}
