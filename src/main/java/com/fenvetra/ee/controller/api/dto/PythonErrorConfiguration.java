package com.fenvetra.ee.controller.api.dto;

public class PythonErrorConfiguration extends ErrorConfiguration {
    private static final long serialVersionUID = 1L;
    private boolean detectErrors = true;
    private String errorThreshold;
    private String[] ignoredExceptions;
    private String[] ignoredMessages;

    public boolean isDetectErrors() {
        return this.detectErrors;
    }

    public String getErrorThreshold() {
        return this.errorThreshold;
    }

    public String[] getIgnoredExceptions() {
        return this.ignoredExceptions;
    }

    public String[] getIgnoredMessages() {
        return this.ignoredMessages;
    }

}
