package com.fenvetra.ee.agent.crashdetect;

public class ReportUploadException extends Exception {

    public ReportUploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
