package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class CallerStack implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String[] frames;

}
