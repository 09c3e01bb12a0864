package com.fenvetra.ee.util;

import java.io.OutputStream;

/**
 * An output stream that drops everything written to it.
 */
public class DiscardOutputStream extends OutputStream {
    public void write(int b) {
    }

    public void write(byte[] b, int off, int len) {
    }
}
