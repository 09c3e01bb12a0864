package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class ErrorConfiguration implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private ErrorRedirectPage[] errorRedirectPages;
    private HttpErrorReturnCode[] httpErrorReturnCodes;
    private String[] ignoreExceptions;
    private StringMatch[] ignoreExceptionMsgPatterns;
    private String[] ignoreLoggerNames;
    private StringMatch[] ignoreLoggerMsgPatterns;
    private CustomLoggerDefinition[] customerLoggerDefinitions;
    private int maxFramesInRootCause;
    private int stackTraceLineLimit;
    private boolean captureLoggerErrorAndFatalMessages;
    private boolean markTransactionAsErrorOnErrorMessageLog;
    private boolean disableJavaLogging;
    private boolean disableLog4JLogging;
    private boolean disableSLF4JLogging;

    public ErrorRedirectPage[] getErrorRedirectPages() {
        return this.errorRedirectPages;
    }

    public HttpErrorReturnCode[] getHttpErrorReturnCodes() {
        return this.httpErrorReturnCodes;
    }

    public void setHttpErrorReturnCodes(HttpErrorReturnCode[] httpErrorReturnCodes) {
        this.httpErrorReturnCodes = httpErrorReturnCodes;
    }

    public String[] getIgnoreExceptions() {
        return this.ignoreExceptions;
    }

    public StringMatch[] getIgnoreExceptionMsgPatterns() {
        return this.ignoreExceptionMsgPatterns;
    }

    public String[] getIgnoreLoggerNames() {
        return this.ignoreLoggerNames;
    }

    public StringMatch[] getIgnoreLoggerMsgPatterns() {
        return this.ignoreLoggerMsgPatterns;
    }

    public CustomLoggerDefinition[] getCustomerLoggerDefinitions() {
        return this.customerLoggerDefinitions;
    }

    public void setCustomerLoggerDefinitions(CustomLoggerDefinition[] customerLoggerDefinitions) {
        this.customerLoggerDefinitions = customerLoggerDefinitions;
    }

    public int getMaxFramesInRootCause() {
        return this.maxFramesInRootCause;
    }

    public int getStackTraceLineLimit() {
        return this.stackTraceLineLimit;
    }

    public boolean isCaptureLoggerErrorAndFatalMessages() {
        return this.captureLoggerErrorAndFatalMessages;
    }

    public boolean isMarkTransactionAsErrorOnErrorMessageLog() {
        return this.markTransactionAsErrorOnErrorMessageLog;
    }

    public boolean isDisableJavaLogging() {
        return this.disableJavaLogging;
    }

    public boolean isDisableLog4JLogging() {
        return this.disableLog4JLogging;
    }

    public boolean isDisableSLF4JLogging() {
        return this.disableSLF4JLogging;
    }

}
