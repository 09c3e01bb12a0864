package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Per-thread on/off flag; reads {@code false} on a thread until set there.
 */
public class ThreadLocalFlag extends BooleanThreadLocalStore {
}
