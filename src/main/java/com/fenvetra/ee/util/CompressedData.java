package com.fenvetra.ee.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Deflate-compressed bytes together with their original length.
 */
public class CompressedData {
    private final byte[] bytes;
    private final int originalLength;

    public CompressedData(byte[] original) {
        this.originalLength = original.length;
        Deflater deflater = new Deflater();
        deflater.setInput(original);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, original.length / 2));
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            out.write(buffer, 0, n);
        }
        deflater.end();
        this.bytes = out.toByteArray();
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getOriginalLength() {
        return originalLength;
    }

    public int getCompressedLength() {
        return bytes.length;
    }
}
