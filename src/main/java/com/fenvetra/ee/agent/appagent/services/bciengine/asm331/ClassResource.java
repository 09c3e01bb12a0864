package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import java.io.IOException;
import java.io.InputStream;

/**
 * A class file found as a resource, with the loader it was found in (null for the bootstrap loader).
 */
public class ClassResource {

    private final ClassLoader loader;
    private final InputStream stream;
    private byte[] bytes;

    public ClassResource(ClassLoader loader, InputStream stream) {
        this.loader = loader;
        this.stream = stream;
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    /**
     * The content of the resource; the stream is read and closed on the first call.
     */
    public synchronized byte[] getBytes() throws IOException {
        if (bytes == null) {
            bytes = DefinitionSource.readFully(stream);
        }
        return bytes;
    }
}
