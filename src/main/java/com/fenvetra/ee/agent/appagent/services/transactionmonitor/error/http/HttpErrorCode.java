package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

public class HttpErrorCode {
    private static final HttpErrorCode DEFAULT = new HttpErrorCode("HTTP Error", 400, 599, false);
    private static volatile boolean defaultEnabled = true;

    private final String name;
    private final int lowerBound;
    private final int upperBound;
    private final boolean disabled;

    public HttpErrorCode(String name, int lowerBound, int upperBound, boolean disabled) {
        this.name = name;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.disabled = disabled;
    }

    public static HttpErrorCode getDefault() {
        return DEFAULT;
    }

    public static HttpErrorCode fromStatusCode(int status) {
        if (!defaultEnabled || !DEFAULT.matchesStatus(status)) {
            return null;
        }
        return new HttpErrorCode(DEFAULT.name + " " + status, status, status, false);
    }

    public static boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    public static void setDefaultEnabled(boolean enabled) {
        defaultEnabled = enabled;
    }

    public static boolean isDefaultActive() {
        return defaultEnabled;
    }

    public String getName() {
        return this.name;
    }

    public int getLowerBound() {
        return this.lowerBound;
    }

    public int getUpperBound() {
        return this.upperBound;
    }

    public boolean matchesStatus(int status) {
        return status >= this.lowerBound && status <= this.upperBound;
    }

    public boolean isIgnored() {
        return this.disabled;
    }

    public boolean isEnabled() {
        return !this.disabled;
    }

    public boolean isLogged() {
        return !this.disabled;
    }

    @Override
    public String toString() {
        return this.name + '[' + this.lowerBound + '-' + this.upperBound + (this.disabled ? ", disabled]" : "]");
    }
}
