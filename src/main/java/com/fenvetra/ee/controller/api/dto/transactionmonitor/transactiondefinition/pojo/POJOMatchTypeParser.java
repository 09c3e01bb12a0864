package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

public final class POJOMatchTypeParser {
    private POJOMatchTypeParser() {
    }

    public static POJOMatchType parse(String matchType) {
        if (matchType == null || matchType.trim().length() == 0) {
            return POJOMatchType.MATCHES_CLASS;
        }
        return POJOMatchType.valueOf(matchType.trim().toUpperCase());
    }
}
