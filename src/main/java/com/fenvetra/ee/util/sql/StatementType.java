package com.fenvetra.ee.util.sql;

public enum StatementType {
    QUERY,
    INSERT,
    UPDATE,
    DELETE,
    CALLABLE,
    DDL,
    COMMIT,
    OTHER
}
