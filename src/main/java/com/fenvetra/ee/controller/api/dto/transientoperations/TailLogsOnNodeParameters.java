package com.fenvetra.ee.controller.api.dto.transientoperations;

public class TailLogsOnNodeParameters implements ITransientOperationParameters {
    private static final long serialVersionUID = 1L;
    private TailLogsOnNodeParametersFileNameAndRegex[] logFilesToTail;

    public TailLogsOnNodeParametersFileNameAndRegex[] getLogFilesToTail() {
        return this.logFilesToTail;
    }

}
