package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public final class ResolvedCallSupport {
    private ResolvedCallSupport() {
    }

    public static void process(ResolvedCall call) {
        String[] names = call.getNames();
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                names[i] = names[i].intern();
            }
        }
    }
}
