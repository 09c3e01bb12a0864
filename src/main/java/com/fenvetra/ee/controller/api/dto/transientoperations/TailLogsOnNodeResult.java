package com.fenvetra.ee.controller.api.dto.transientoperations;

public class TailLogsOnNodeResult implements ITransientOperationResult {
    private static final long serialVersionUID = 1L;
    private String logFileName;
    private String errorMessage;
    private String[] logData;

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setLogData(String[] logData) {
        this.logData = logData;
    }
}
