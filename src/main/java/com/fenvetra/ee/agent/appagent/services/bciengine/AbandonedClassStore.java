package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The classes the engine gave up instrumenting. Their names are kept; when the system property
 * {@value #DIRECTORY_PROPERTY} names a directory, their original bytes are written there as class files for
 * later inspection.
 */
public class AbandonedClassStore {

    public static final String DIRECTORY_PROPERTY = "fenvetra.bci.abandoned.dir";

    private static final AbandonedClassStore instance = new AbandonedClassStore(System.getProperty(DIRECTORY_PROPERTY));

    private final File directory;
    private final Set<String> names = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public AbandonedClassStore(String directory) {
        this.directory = directory == null || directory.isEmpty() ? null : new File(directory);
    }

    public static AbandonedClassStore getInstance() {
        return instance;
    }

    public void save(ClassContext ctx, byte[] classBytes) {
        String name = ctx.getName();
        if (name == null) {
            return;
        }
        names.add(name);
        if (directory == null || classBytes == null) {
            return;
        }
        File file = new File(directory, name.replace('.', '/') + ".class");
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(classBytes);
        } catch (IOException ignored) {
            // the name is kept even when the bytes can't be written
        }
    }
}
