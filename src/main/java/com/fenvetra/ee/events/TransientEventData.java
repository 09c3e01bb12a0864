package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

public class TransientEventData implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String operation;
    private String opId;
    private String sessionId;
    private TransientOperationConstants.SESSION_TYPE sessionType;
    private ITransientOperationResult[] data;
    private long timestamp;
    private String exceptionMessage;

    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOpId() {
        return this.opId;
    }

    public void setOpId(String opId) {
        this.opId = opId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public TransientOperationConstants.SESSION_TYPE getSessionType() {
        return this.sessionType;
    }

    public void setSessionType(TransientOperationConstants.SESSION_TYPE sessionType) {
        this.sessionType = sessionType;
    }

    public ITransientOperationResult[] getData() {
        return this.data;
    }

    public void setData(ITransientOperationResult[] data) {
        this.data = data;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }
}
