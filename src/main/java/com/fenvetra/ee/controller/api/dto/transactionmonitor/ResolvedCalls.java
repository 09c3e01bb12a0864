package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;

public final class ResolvedCalls {
    private ResolvedCalls() {
    }

    public static ResolvedCall create(String name, CallType callType) {
        return build(callType, name);
    }

    public static ResolvedCall create(String name, String detail, CallType callType) {
        return build(callType, name, detail);
    }

    public static ResolvedCall create(String name, String signature, String detail, CallType callType) {
        return build(callType, name, signature, detail);
    }

    public static ResolvedCall create(String prefix, String name, String signature, String detail, CallType callType) {
        return build(callType, prefix, name, signature, detail);
    }

    private static ResolvedCall build(CallType callType, String... names) {
        ResolvedCall call = CustomReceiverExitInterceptor.obtain();
        call.setNames(names);
        call.setCallType(callType);
        return call;
    }
}
