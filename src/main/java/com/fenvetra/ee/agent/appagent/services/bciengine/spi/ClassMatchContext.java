package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The class that a class filter is asked about.
 */
public interface ClassMatchContext {

    String getClassName();

    ClassLoader getClassLoader();
}
