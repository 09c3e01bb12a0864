package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class QueryExpression implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String vaue;
    private String queryExpressionType;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVaue() {
        return this.vaue;
    }

    public String getQueryExpressionType() {
        return this.queryExpressionType;
    }

}
