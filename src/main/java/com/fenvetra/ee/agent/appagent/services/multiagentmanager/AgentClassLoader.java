package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads an agent started by the multi-agent manager from its own jar; a class it lacks is loaded by the loader of
 * the host agent.
 */
public class AgentClassLoader extends URLClassLoader {

    /**
     * The host agent's class loader, handed to a started agent that shares the host agent's classes.
     */
    public static volatile ClassLoader sharedInstance = AgentClassLoader.class.getClassLoader();

    public AgentClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    protected Class<?> loadClassFallback(String name) throws ClassNotFoundException {
        ClassLoader shared = sharedInstance;
        if (shared == null || shared == this) {
            throw new ClassNotFoundException(name);
        }
        return shared.loadClass(name);
    }
}
