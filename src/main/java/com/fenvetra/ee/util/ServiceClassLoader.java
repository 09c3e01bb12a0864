package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

public class ServiceClassLoader extends AgentClassLoader {
    public ServiceClassLoader(ClassLoader parent, AgentLogger logger) {
        super(parent, logger);
    }
}
