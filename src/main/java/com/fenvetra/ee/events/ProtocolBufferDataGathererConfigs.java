package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class ProtocolBufferDataGathererConfigs implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long timestamp;
    private byte[] data;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return this.data;
    }
}
