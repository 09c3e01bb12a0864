package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;

public class CacheConfigurationInfo implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long timestamp;
    private CustomCacheConfiguration[] customCacheConfigs;

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public CustomCacheConfiguration[] getCustomCacheConfigs() {
        return this.customCacheConfigs;
    }

}
