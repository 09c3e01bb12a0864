package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorLogRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorRecord;

public class IgnoredError extends ErrorLogRecord {

    public IgnoredError(ErrorRecord record) {
        super(record);
        setErrorFlag(false);
    }
}
