package com.fenvetra.ee.agent.util;

public class ThreadLocalValue<T> extends ThreadLocalStore<T> {
}
