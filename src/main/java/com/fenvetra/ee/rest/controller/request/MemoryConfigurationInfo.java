package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.memory.InstanceTrackerConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.MemoryConfiguration;

public class MemoryConfigurationInfo implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long timestamp;
    private MemoryConfiguration memoryConfiguration;
    private InstanceTrackerConfiguration[] instanceTrackerConfigs;

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public MemoryConfiguration getMemoryConfiguration() {
        return this.memoryConfiguration;
    }

    public InstanceTrackerConfiguration[] getInstanceTrackerConfigs() {
        return this.instanceTrackerConfigs;
    }

}
