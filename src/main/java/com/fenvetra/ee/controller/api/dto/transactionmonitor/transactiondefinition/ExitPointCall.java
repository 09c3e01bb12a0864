package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class ExitPointCall implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String exitPointName;
    private long customExitPointId;

    public ExitPointCall(String exitPointName) {
        this.exitPointName = exitPointName;
    }

    public ExitPointCall(long customExitPointId) {
        this.customExitPointId = customExitPointId;
    }

    @Override
    public String toString() {
        return this.exitPointName != null ? this.exitPointName : String.valueOf(this.customExitPointId);
    }
}
