package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Tells how the agent treats a throwable that its own interceptors raised:
 * errors of the virtual machine are severe, the rest is logged as an agent
 * error unless it is a checked exception of the application.
 */
public final class ErrorClassifier {
    private ErrorClassifier() {
    }

    public static boolean isSevere(Throwable t) {
        return t instanceof VirtualMachineError || t instanceof LinkageError;
    }

    public static boolean shouldLogAsError(Throwable t) {
        return t instanceof Error || t instanceof RuntimeException;
    }
}
