package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;

public class BTConfiguration implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private SLA sla;
    private BTRequestThresholds requestThresholds;
    private SnapshotCollectionPolicy policy;
    private long[] dataGathererIds;
    private long[] asyncTransactionConfigIds;
    private boolean enabledForEUM;

    public SLA getSla() {
        return this.sla;
    }

    public void setSla(SLA sla) {
        this.sla = sla;
    }

    public BTRequestThresholds getRequestThresholds() {
        return this.requestThresholds;
    }

    public void setRequestThresholds(BTRequestThresholds requestThresholds) {
        this.requestThresholds = requestThresholds;
    }

    public SnapshotCollectionPolicy getPolicy() {
        return this.policy;
    }

    public long[] getDataGathererIds() {
        return this.dataGathererIds;
    }

    public void setDataGathererIds(long[] dataGathererIds) {
        this.dataGathererIds = dataGathererIds;
    }

    public long[] getAsyncTransactionConfigIds() {
        return this.asyncTransactionConfigIds;
    }

    public void setAsyncTransactionConfigIds(long[] asyncTransactionConfigIds) {
        this.asyncTransactionConfigIds = asyncTransactionConfigIds;
    }

    public boolean isEnabledForEUM() {
        return this.enabledForEUM;
    }

}
