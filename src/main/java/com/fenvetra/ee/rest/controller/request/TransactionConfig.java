package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;

public class TransactionConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private StallConfiguration stallConfig;

    public StallConfiguration getStallConfig() {
        return this.stallConfig;
    }
}
