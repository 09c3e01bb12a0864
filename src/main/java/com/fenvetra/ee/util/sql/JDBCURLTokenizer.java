package com.fenvetra.ee.util.sql;

public final class JDBCURLTokenizer {
    public enum DBType {
        ORACLE,
        SYBASE,
        SQLSERVER,
        MYSQL,
        POSTGRES,
        DB2,
        ODBC_BRIDGE,
        OTHER
    }

    private JDBCURLTokenizer() {
    }
}
