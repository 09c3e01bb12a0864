package com.fenvetra.ee.util.spi;

/**
 * State and result of one exchange with the controller.
 */
public class ControllerContext {
    private volatile String errorMessage;
    private volatile Throwable cause;
    private volatile boolean cancelled;
    private volatile boolean disabled;
    private volatile String data;
    private volatile int statusCode;
    private volatile boolean timeout;
    private volatile boolean warningSuppressed;

    public ControllerContext() {
    }

    public ControllerContext(String data) {
        this.data = data;
    }

    public void setError(String message, Throwable cause) {
        this.errorMessage = message;
        this.cause = cause;
    }

    public void setError(String message) {
        setError(message, null);
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setWarningSuppressed(boolean warningSuppressed) {
        this.warningSuppressed = warningSuppressed;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public boolean isError() {
        return errorMessage != null;
    }

    public boolean hasError() {
        return isError();
    }

    public boolean hasFailed() {
        return isError();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isInvalid() {
        return disabled || cancelled;
    }

    public String getMessage() {
        return errorMessage;
    }

    public String getError() {
        return errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public boolean isWarningSuppressed() {
        return warningSuppressed;
    }

    public boolean isFailed() {
        return isError();
    }

    public Throwable getException() {
        return cause;
    }

    public String getFailureReason() {
        return errorMessage;
    }

    public String getResponseData() {
        return data;
    }
}
