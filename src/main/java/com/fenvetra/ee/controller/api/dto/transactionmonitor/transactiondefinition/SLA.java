package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class SLA implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private Threshold averageResponseTimeThreshold = new Threshold();

    public Threshold getAverageResponseTimeThreshold() {
        return this.averageResponseTimeThreshold;
    }

    public static class Threshold implements SingularitySerializable {
        private static final long serialVersionUID = 1L;
        private int warningThreshold;
        private int criticalThreshold;

        public Threshold() {
        }

        public Threshold(int warningThreshold, int criticalThreshold) {
            this.warningThreshold = warningThreshold;
            this.criticalThreshold = criticalThreshold;
        }

        public int getWarningThreshold() {
            return this.warningThreshold;
        }

        public int getCriticalThreshold() {
            return this.criticalThreshold;
        }

    }
}
