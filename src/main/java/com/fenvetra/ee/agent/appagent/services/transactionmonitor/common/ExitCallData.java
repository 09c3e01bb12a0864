package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class ExitCallData extends ExitCallContext {
    public TransactionExitPointType exitPointType;
    public String exitPointName;
    public long customExitPointId;
    public boolean customExitPoint;
    public String toComponentId;
    public String uniqueCallId;
    public ExitCallInfo exitCallInfo;
    public boolean error;
    public int timeTaken;
    public int timeTakenInMillis;
    public boolean captureSnapshot;
    public boolean captureTime;

    public ExitCallData() {
        super();
    }

    public ExitCallData(SessionContext session) {
        super(session instanceof ExitCallInterceptor ? (ExitCallInterceptor) session : null);
    }

    public ExitCallData(ExitCallParameters params) {
        super(params != null ? params.getInterceptor() : null);
    }
}
