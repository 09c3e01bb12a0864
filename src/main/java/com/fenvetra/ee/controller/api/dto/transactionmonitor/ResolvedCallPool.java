package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public final class ResolvedCallPool {
    private ResolvedCallPool() {
    }

    public static void release(ResolvedCall call) {
        CustomReceiverExitInterceptor.release(call);
    }
}
