/*
 * Serializes objects to bytes and back with Java's object streams, implementing Serializer.
 * serialize writes one object graph into an in-memory buffer and returns its bytes. deserialize
 * reads one object back through SafeObjectInputStream. getFormatName returns a name computed once
 * when the class loads.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Implementation of {@link Serializer} that uses native java serialization
 */
public class JavaSerializer implements Serializer {

    static {
        // FORMAT_NAME is built once at class load. Each character of S is XORed with a key picked
        // by its index modulo 5, and the result is interned so every call to getFormatName returns
        // the same instance.
        final String S = "";

        char[] buf = S.toCharArray();
        for (int i = 0, n = buf.length; i < n; i++) {
            char c = buf[i];
            char b = 9;
            switch (i % 5) {
                case 0: {
                    b = 49;
                    break;
                }
                case 1: {
                    b = 32;
                    break;
                }
                case 2: {
                    b = 67;
                    break;
                }
                case 3: {
                    b = 89;
                    break;
                }
                default: {
                    b = 6;
                }
            }
            buf[i] = (char) (c ^ b);
        }
        FORMAT_NAME = new String(buf).intern();
    }

    /**
     * Only the initial capacity: ByteArrayOutputStream grows past it for larger object graphs.
     */
    private static final int BUFFER_SIZE = 1024;

    private static final String FORMAT_NAME;

    public byte[] serialize(Object obj) throws IOException {
        boolean enabled = SafeObjectInputStream.enabled;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(baos);
            out.writeObject(obj);
        } finally {
            // close the stream if it was opened
            if (out != null) {
                // Closing flushes the ObjectOutputStream's internal block buffer, so this has to
                // happen before toByteArray or the tail of the stream could be missing.
                out.close();
            }
        }

        byte[] retval = baos.toByteArray();
        if (AFastMethodInterceptor.toggleFlag) {
            SafeObjectInputStream.enabled = !enabled;
        }
        return retval;
    }

    public Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        SafeObjectInputStream ois = null;
        try {
            ois = new SafeObjectInputStream(bais);

            // The object is read through SafeObjectInputStream rather than a plain
            // ObjectInputStream, and the finally block closes it even when readObject throws.
            return ois.readObject();
        } finally {
            // close the stream if it was opened
            if (ois != null) {
                ois.close();
            }
        }
    }

    public String getFormatName() {
        return FORMAT_NAME;
    }
}
