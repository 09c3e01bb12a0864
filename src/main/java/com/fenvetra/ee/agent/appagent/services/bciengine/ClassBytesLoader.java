package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the class file of a loaded class from its class loader.
 */
public final class ClassBytesLoader {

    private static final ClassBytesLoader instance = new ClassBytesLoader();

    private ClassBytesLoader() {
    }

    public static ClassBytesLoader getInstance() {
        return instance;
    }

    /**
     * Returns the bytes of the class file, or null when the class loader doesn't provide it.
     */
    public byte[] getClassBytes(Class<?> clazz) throws IOException {
        String resource = clazz.getName().replace('.', '/') + ".class";
        ClassLoader loader = clazz.getClassLoader();
        InputStream in = loader != null ? loader.getResourceAsStream(resource)
                : ClassLoader.getSystemResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
