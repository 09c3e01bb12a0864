package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.AAppComponentConfigObject;
import com.fenvetra.ee.controller.api.dto.Application;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public abstract class ADataGathererConfig extends AAppComponentConfigObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long applicationId;
    private boolean attachToNewDiscoveredBTs;
    private boolean enabledForApm = true;
    private boolean enabledForAnalytics;

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public boolean isAttachToNewDiscoveredBTs() {
        return this.attachToNewDiscoveredBTs;
    }

    public void setAttachToNewDiscoveredBTs(boolean attachToNewDiscoveredBTs) {
        this.attachToNewDiscoveredBTs = attachToNewDiscoveredBTs;
    }

    public boolean isEnabledForApm() {
        return this.enabledForApm;
    }

    public void setEnabledForApm(boolean enabledForApm) {
        this.enabledForApm = enabledForApm;
    }

    public boolean isEnabledForAnalytics() {
        return this.enabledForAnalytics;
    }

    public void setEnabledForAnalytics(boolean enabledForAnalytics) {
        this.enabledForAnalytics = enabledForAnalytics;
    }

    public abstract ADataGathererConfig deepCopy(Application application);
}
