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

    public void setErrorRedirectPages(ErrorRedirectPage[] errorRedirectPages) {
        this.errorRedirectPages = errorRedirectPages;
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

    public void setIgnoreExceptions(String[] ignoreExceptions) {
        this.ignoreExceptions = ignoreExceptions;
    }

    public StringMatch[] getIgnoreExceptionMsgPatterns() {
        return this.ignoreExceptionMsgPatterns;
    }

    public void setIgnoreExceptionMsgPatterns(StringMatch[] ignoreExceptionMsgPatterns) {
        this.ignoreExceptionMsgPatterns = ignoreExceptionMsgPatterns;
    }

    public String[] getIgnoreLoggerNames() {
        return this.ignoreLoggerNames;
    }

    public void setIgnoreLoggerNames(String[] ignoreLoggerNames) {
        this.ignoreLoggerNames = ignoreLoggerNames;
    }

    public StringMatch[] getIgnoreLoggerMsgPatterns() {
        return this.ignoreLoggerMsgPatterns;
    }

    public void setIgnoreLoggerMsgPatterns(StringMatch[] ignoreLoggerMsgPatterns) {
        this.ignoreLoggerMsgPatterns = ignoreLoggerMsgPatterns;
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

    public void setMaxFramesInRootCause(int maxFramesInRootCause) {
        this.maxFramesInRootCause = maxFramesInRootCause;
    }

    public int getStackTraceLineLimit() {
        return this.stackTraceLineLimit;
    }

    public void setStackTraceLineLimit(int stackTraceLineLimit) {
        this.stackTraceLineLimit = stackTraceLineLimit;
    }

    public boolean isCaptureLoggerErrorAndFatalMessages() {
        return this.captureLoggerErrorAndFatalMessages;
    }

    public void setCaptureLoggerErrorAndFatalMessages(boolean captureLoggerErrorAndFatalMessages) {
        this.captureLoggerErrorAndFatalMessages = captureLoggerErrorAndFatalMessages;
    }

    public boolean isMarkTransactionAsErrorOnErrorMessageLog() {
        return this.markTransactionAsErrorOnErrorMessageLog;
    }

    public void setMarkTransactionAsErrorOnErrorMessageLog(boolean markTransactionAsErrorOnErrorMessageLog) {
        this.markTransactionAsErrorOnErrorMessageLog = markTransactionAsErrorOnErrorMessageLog;
    }

    public boolean isDisableJavaLogging() {
        return this.disableJavaLogging;
    }

    public void setDisableJavaLogging(boolean disableJavaLogging) {
        this.disableJavaLogging = disableJavaLogging;
    }

    public boolean isDisableLog4JLogging() {
        return this.disableLog4JLogging;
    }

    public void setDisableLog4JLogging(boolean disableLog4JLogging) {
        this.disableLog4JLogging = disableLog4JLogging;
    }

    public boolean isDisableSLF4JLogging() {
        return this.disableSLF4JLogging;
    }

    public void setDisableSLF4JLogging(boolean disableSLF4JLogging) {
        this.disableSLF4JLogging = disableSLF4JLogging;
    }
}
