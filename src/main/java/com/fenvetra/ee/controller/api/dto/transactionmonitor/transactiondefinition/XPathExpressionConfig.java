package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class XPathExpressionConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String expression;
    private boolean optional;

    public XPathExpressionConfig() {
    }

    public String getExpression() {
        return this.expression;
    }

    public boolean isOptional() {
        return this.optional;
    }

}
