package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class HTTPParameterMatchData implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private ParameterMatchType matchType = ParameterMatchType.CHECK_FOR_EXISTENCE;
    private StringMatch name;
    private StringMatch value;

    public HTTPParameterMatchData() {
    }

    public HTTPParameterMatchData(ParameterMatchType matchType, StringMatch name, StringMatch value) {
        this.matchType = matchType;
        this.name = name;
        this.value = value;
    }

    public ParameterMatchType getMatchType() {
        return this.matchType;
    }

    public StringMatch getName() {
        return this.name;
    }

    public StringMatch getValue() {
        return this.value;
    }
}
