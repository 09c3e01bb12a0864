package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class ErrorRedirectPage implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private StringMatch match;
    private boolean disable;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StringMatch getMatch() {
        return this.match;
    }

    public boolean isDisable() {
        return this.disable;
    }

}
