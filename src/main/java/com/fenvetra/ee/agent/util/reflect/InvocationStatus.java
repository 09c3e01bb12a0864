package com.fenvetra.ee.agent.util.reflect;

public class InvocationStatus {
    private volatile boolean successful = true;
    private volatile Throwable failure;

    public boolean isSuccessful() {
        return successful;
    }

    void failed(Throwable failure) {
        this.successful = false;
        this.failure = failure;
    }

    public String toString() {
        return successful ? "successful" : "failed: " + failure;
    }
}
