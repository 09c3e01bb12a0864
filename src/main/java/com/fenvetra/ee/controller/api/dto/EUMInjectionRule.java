package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class EUMInjectionRule implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private boolean enabled;
    private boolean executeOnMethodBegin;
    private boolean injectHeader;
    private POJOMethodDefinition instrumentationMethod;

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isExecuteOnMethodBegin() {
        return this.executeOnMethodBegin;
    }

    public boolean isInjectHeader() {
        return this.injectHeader;
    }

    public POJOMethodDefinition getInstrumentationMethod() {
        return this.instrumentationMethod;
    }

}
