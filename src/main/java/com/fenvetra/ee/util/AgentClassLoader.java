package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader for agent service jars, added at run time.
 */
public class AgentClassLoader extends URLClassLoader {
    private final AgentLogger logger;

    public AgentClassLoader(ClassLoader parent, AgentLogger logger) {
        super(new URL[0], parent);
        this.logger = logger;
    }

    public boolean addJar(String jar, boolean required, String baseDir, boolean log) {
        File file = new File(jar);
        if (!file.isAbsolute() && baseDir != null) {
            file = new File(baseDir, jar);
        }
        if (!file.exists()) {
            if (required) {
                throw new IllegalArgumentException(file.getAbsolutePath());
            }
            if (log && logger != null) {
                logger.warn(file.getAbsolutePath());
            }
            return false;
        }
        return addFile(file, log);
    }

    public boolean addJar(String jar) {
        return addJar(jar, false, null, true);
    }

    public boolean addDirectory(String directory) {
        return addFile(new File(directory), true);
    }

    private boolean addFile(File file, boolean log) {
        try {
            addURL(file.toURI().toURL());
            if (log && logger != null && logger.isDebugEnabled()) {
                logger.debug(file.getAbsolutePath());
            }
            return true;
        } catch (MalformedURLException e) {
            if (logger != null) {
                logger.error(file.getAbsolutePath(), e);
            }
            return false;
        }
    }
}
