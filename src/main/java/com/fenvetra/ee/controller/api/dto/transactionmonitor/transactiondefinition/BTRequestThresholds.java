package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;

public class BTRequestThresholds implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private SlowThreshold startingNodeSlowThreshold = new SlowThreshold();
    private StallConfiguration stallConfig;

    public SlowThreshold getStartingNodeSlowThreshold() {
        return this.startingNodeSlowThreshold;
    }

    public StallConfiguration getStallConfig() {
        return this.stallConfig;
    }

    public void setStallConfig(StallConfiguration stallConfig) {
        this.stallConfig = stallConfig;
    }

    @Override
    public String toString() {
        return "thresholds(slow=" + this.startingNodeSlowThreshold.getPercentageThreshold() + "%, " + this.stallConfig + ")";
    }

    public static class SlowThreshold implements SingularitySerializable {
        private static final long serialVersionUID = 1L;
        private int percentageThreshold;

        public int getPercentageThreshold() {
            return this.percentageThreshold;
        }

    }
}
