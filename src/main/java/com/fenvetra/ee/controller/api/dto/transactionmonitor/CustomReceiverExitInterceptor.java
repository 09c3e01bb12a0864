package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.ArrayList;

public final class CustomReceiverExitInterceptor {
    private static final int MAX_POOL_SIZE = 10000;
    private static final ArrayList<ResolvedCall> pool = new ArrayList<ResolvedCall>();

    private CustomReceiverExitInterceptor() {
    }

    public static ResolvedCall obtain() {
        synchronized (pool) {
            int size = pool.size();
            return size == 0 ? new ResolvedCall() : pool.remove(size - 1);
        }
    }

    public static void release(ResolvedCall call) {
        if (call == null) {
            return;
        }
        synchronized (pool) {
            if (pool.size() < MAX_POOL_SIZE) {
                call.reset();
                pool.add(call);
            }
        }
    }
}
