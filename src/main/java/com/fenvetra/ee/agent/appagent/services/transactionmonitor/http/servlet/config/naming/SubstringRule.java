package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

final class SubstringRule {
    final int minLength;
    final String substring;

    SubstringRule(int minLength, String substring) {
        this.minLength = minLength;
        this.substring = substring;
    }
}
