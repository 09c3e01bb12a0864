package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.util.memory.MemoryProvider;

/**
 * The memory provider of the object monitor: the agent's memory service.
 */
public class AgentMemoryProvider implements MemoryProvider {

    private final Object memoryService;

    public AgentMemoryProvider(Object memoryService) {
        this.memoryService = memoryService;
    }
}
