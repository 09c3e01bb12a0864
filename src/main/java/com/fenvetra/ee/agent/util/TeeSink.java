package com.fenvetra.ee.agent.util;

import java.io.OutputStream;

/**
 * Second destination of a teed log stream: the process's standard output.
 */
final class TeeSink {
    private TeeSink() {
    }

    static OutputStream getStream() {
        return System.out;
    }
}
