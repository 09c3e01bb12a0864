package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * A correlation header would grow beyond the size allowed for it. Carries the
 * (too long) header and the reason it was refused.
 */
public class HeaderSizeException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String header;
    private final String reason;

    public HeaderSizeException(String header, String reason) {
        super(reason != null ? reason : "correlation header too long");
        this.header = header != null ? header : "";
        this.reason = reason != null ? reason : "correlation header too long";
    }

    /** @return the header that was too long, never null */
    public String getHeader() {
        return header;
    }

    /** @return why the header was refused */
    public String getReason() {
        return reason;
    }
}
