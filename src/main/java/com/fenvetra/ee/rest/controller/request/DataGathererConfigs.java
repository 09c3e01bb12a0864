package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import java.util.Collection;

public class DataGathererConfigs implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long timestamp;
    private Collection<ADataGathererConfig> dataGathererConfigs;

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Collection<ADataGathererConfig> getDataGathererConfigs() {
        return this.dataGathererConfigs;
    }

    public void setDataGathererConfigs(Collection<ADataGathererConfig> dataGathererConfigs) {
        this.dataGathererConfigs = dataGathererConfigs;
    }
}
