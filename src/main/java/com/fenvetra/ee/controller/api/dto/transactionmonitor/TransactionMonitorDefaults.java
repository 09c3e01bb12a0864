package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public final class TransactionMonitorDefaults {
    public static final String[] JAVA_EXCLUDED_PACKAGES = {
            "java.", "javax.", "sun.", "com.sun.", "jdk.", "com.fenvetra."
    };
    public static final String[] JAVA_INCLUDED_PACKAGES = new String[0];
    public static final String[] NON_JAVA_PACKAGES = new String[0];

    private TransactionMonitorDefaults() {
    }
}
