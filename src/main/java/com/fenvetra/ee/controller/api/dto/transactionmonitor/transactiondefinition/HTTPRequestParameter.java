package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class HTTPRequestParameter implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String displayName;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public HTTPRequestParameter deepCopy() {
        HTTPRequestParameter copy = new HTTPRequestParameter();
        copy.setName(this.name);
        copy.setDisplayName(this.displayName);
        return copy;
    }
}
