package com.fenvetra.ee.util.sql;

public class JdbcUrl extends JdbcUrlParser {
    public JdbcUrl(String url) {
        super(url);
    }
}
