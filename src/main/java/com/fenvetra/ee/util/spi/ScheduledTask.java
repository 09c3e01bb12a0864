package com.fenvetra.ee.util.spi;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface ScheduledTask {
    boolean cancel(boolean mayInterruptIfRunning);

    boolean isDone();

    boolean isActive();

    void setActive(boolean active);

    void setEnabled(boolean enabled);

    Object get(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException;
}
