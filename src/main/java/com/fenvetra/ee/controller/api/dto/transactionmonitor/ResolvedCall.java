package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class ResolvedCall implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String[] names;
    private CallType callType;

    public String[] getNames() {
        return this.names;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public CallType getCallType() {
        return this.callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public void reset() {
        this.names = null;
        this.callType = null;
    }

    @Override
    public String toString() {
        return this.callType + (this.names == null ? "[]" : java.util.Arrays.toString(this.names));
    }
}
