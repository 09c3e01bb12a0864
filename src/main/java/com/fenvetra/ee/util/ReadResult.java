package com.fenvetra.ee.util;

/**
 * A chunk read from the tail of a file: either plain text or parsed entries, and whether it was cut short.
 */
public class ReadResult {
    private final String text;
    private final LogEvent events;
    private final boolean condensed;

    public ReadResult(String text, boolean condensed) {
        this.text = text;
        this.events = null;
        this.condensed = condensed;
    }

    public ReadResult(LogEvent events, boolean condensed) {
        this.text = events.toString();
        this.events = events;
        this.condensed = condensed;
    }

    public String getContent() {
        return text;
    }
}
