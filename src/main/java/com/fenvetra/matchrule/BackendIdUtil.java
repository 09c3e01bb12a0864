package com.fenvetra.matchrule;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendInfo;
import com.fenvetra.ee.agent.util.ComponentId;

public final class BackendIdUtil {
    static final char ID_START = '{';
    static final char ID_END = '}';

    private BackendIdUtil() {
    }

    public static String toBackendName(BackendInfo backend) {
        return toBackendName(backend.getId());
    }

    public static String toBackendName(ComponentId backendId) {
        return toBackendName(String.valueOf(backendId));
    }

    public static String toBackendName(String backendId) {
        return ID_START + backendId + ID_END;
    }

    public static String extractBackendId(String internalName) {
        int start = internalName.indexOf(ID_START);
        int end = internalName.indexOf(ID_END, start + 1);
        if (start < 0 || end < 0) {
            return internalName.trim();
        }
        return internalName.substring(start + 1, end).trim();
    }

    public static String extractId(String detail) {
        if (detail.indexOf(ID_START) >= 0 && detail.indexOf(ID_END) > detail.indexOf(ID_START)) {
            return extractBackendId(detail);
        }
        int end = detail.length();
        int start = end;
        while (start > 0 && Character.isDigit(detail.charAt(start - 1))) {
            start--;
        }
        return detail.substring(start, end);
    }
}
