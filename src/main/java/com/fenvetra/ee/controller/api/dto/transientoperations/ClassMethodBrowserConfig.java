package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

public class ClassMethodBrowserConfig implements ITransientOperationParameters {
    private static final long serialVersionUID = 1L;
    private POJOMatchType matchType;
    private String targetClassName;
    private StringMatch packageFilter;
    private boolean allInstrumentedClasses;

    public POJOMatchType getMatchType() {
        return this.matchType;
    }

    public String getTargetClassName() {
        return this.targetClassName;
    }

    public StringMatch getPackageFilter() {
        return this.packageFilter;
    }

    public boolean isAllInstrumentedClasses() {
        return this.allInstrumentedClasses;
    }

}
