package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

public class PojoMatchRule implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private POJOMatchType matchType;
    private String className;

    public POJOMatchType getMatchType() {
        return this.matchType;
    }

    public String getClassName() {
        return this.className;
    }
}
