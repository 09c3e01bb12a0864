package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class ExcludeRule implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private IMatchPointRule matchPointRule;

    public ExcludeRule() {
    }

    public ExcludeRule(String name, IMatchPointRule matchPointRule) {
        this.name = name;
        this.matchPointRule = matchPointRule;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IMatchPointRule getMatchPointRule() {
        return this.matchPointRule;
    }
}
