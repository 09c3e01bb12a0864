package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import java.io.IOException;
import java.io.InputStream;

/**
 * A class file found as a resource, with the loader it was found in (null for the bootstrap loader).
 */
public class ClassResource {

    private final ClassLoader classLoader;
    private final InputStream stream;
    private byte[] bytes;

    public ClassResource(ClassLoader classLoader, InputStream stream) {
        this.classLoader = classLoader;
        this.stream = stream;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * The content of the resource; the stream is read and closed on the first call.
     */
    public synchronized byte[] getBytes() throws IOException {
        if (bytes == null) {
            bytes = ClassDescriptorLoader.readFully(stream);
        }
        return bytes;
    }
}
