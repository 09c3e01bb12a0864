package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class LatestConfigChangeInfo<T> implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long timestamp;
    private T configObjects;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public T getConfigObjects() {
        return this.configObjects;
    }

}
