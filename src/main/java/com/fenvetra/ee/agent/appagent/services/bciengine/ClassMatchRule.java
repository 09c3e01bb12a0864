package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * A class that the class browser shows as a candidate, and how it is matched: by name, by a super class, an
 * interface or an annotation.
 */
class ClassMatchRule {

    private final String className;
    private final POJOMatchType matchType;

    ClassMatchRule(String className, POJOMatchType matchType) {
        this.className = className;
        this.matchType = matchType;
    }
}
