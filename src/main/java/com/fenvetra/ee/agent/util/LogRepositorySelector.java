package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.spi.LoggerRepository;
import com.fenvetra.util.org.apache.log4j.spi.RepositorySelector;
import com.fenvetra.util.org.apache.log4j.spi.RootLogger;
import com.fenvetra.util.org.apache.log4j.Hierarchy;

/**
 * Gives the agent its own logger hierarchy, apart from the application's log4j configuration.
 */
public class LogRepositorySelector implements RepositorySelector {
    private final LoggerRepository repository = new Hierarchy(new RootLogger(Level.INFO));

    public LoggerRepository getLoggerRepository() {
        return repository;
    }
}
