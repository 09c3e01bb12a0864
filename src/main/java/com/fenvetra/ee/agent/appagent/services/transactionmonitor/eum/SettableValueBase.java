package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;

/**
 * A value written into a page object, read from a text that may carry a fixed prefix and suffix around it.
 */
abstract class SettableValueBase<T> {
    static int counter;

    public abstract void setValue(Object context, T value) throws ReflectionException2;

    public abstract T parseValue(String text) throws ReflectionException2;

    public abstract String getPrefix();

    public abstract String getSuffix();
}
