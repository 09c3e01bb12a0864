package com.fenvetra.ee.util.spi;

/**
 * Something that runs agent tasks; the scheduler is one.
 */
public interface TaskExecutor {
}
