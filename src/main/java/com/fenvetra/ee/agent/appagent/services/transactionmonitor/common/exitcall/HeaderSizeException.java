package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * A correlation header would grow beyond the size allowed for it. Carries the
 * (too long) header and the reason it was refused.
 */
public class HeaderSizeException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String header;
    private final String reason;
    private final int limit;

    public HeaderSizeException(String header, String reason) {
        this(header, reason, -1);
    }

    public HeaderSizeException(String header, String reason, int limit) {
        super(reason != null ? reason : "correlation header too long");
        this.header = header != null ? header : "";
        this.reason = reason != null ? reason : "correlation header too long";
        this.limit = limit;
    }

    public HeaderSizeException(String header, int limit) {
        this(header, "correlation header of " + (header == null ? 0 : header.length())
                + " characters exceeds the limit of " + limit, limit);
    }

    /** @return the header that was too long, never null */
    public String getHeader() {
        return header;
    }

    /** @return why the header was refused */
    public String getReason() {
        return reason;
    }

    /** @return the allowed size, or -1 when unknown */
    public int getLimit() {
        return limit;
    }
}
