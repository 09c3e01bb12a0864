package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public enum StringMatchType {
    EQUALS,
    STARTSWITH,
    ENDSWITH,
    CONTAINS,
    INLIST,
    MATCHES_REGEX,
    IS_NOT_EMPTY,
    IS(EQUALS),
    STARTS_WITH(STARTSWITH),
    ENDS_WITH(ENDSWITH),
    IN_LIST(INLIST);

    private final StringMatchType base;

    StringMatchType() {
        this.base = null;
    }

    StringMatchType(StringMatchType base) {
        this.base = base;
    }

    public StringMatchType getBaseType() {
        return this.base == null ? this : this.base;
    }
}
