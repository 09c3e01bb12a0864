package com.fenvetra.ee.util.javaspecific;

public interface ScheduledRunnable extends JavaSpecificHook {
}
