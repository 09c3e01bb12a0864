package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

public class MBeanQuery implements ITransientOperationParameters {
    private static final long serialVersionUID = 1L;
    private String name;
    private String domain;
    private String mbeanPattern;
    private String queryLogicalOperator;
    private QueryExpression[] queryExpressions;
    private String[] attributesToTrend;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getMbeanPattern() {
        return this.mbeanPattern;
    }

    public String getQueryLogicalOperator() {
        return this.queryLogicalOperator;
    }

    public void setQueryLogicalOperator(String queryLogicalOperator) {
        this.queryLogicalOperator = queryLogicalOperator;
    }

    public QueryExpression[] getQueryExpressions() {
        return this.queryExpressions;
    }

    public String[] getAttributesToTrend() {
        return this.attributesToTrend;
    }

}
