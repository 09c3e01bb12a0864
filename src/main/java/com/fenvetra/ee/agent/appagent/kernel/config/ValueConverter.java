package com.fenvetra.ee.agent.appagent.kernel.config;

public interface ValueConverter<T> {
    T convert(String value);
}
