package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A tracked JMS map message, whose entries the match rules and property resolvers read.
 */
public class JmsMapMessage extends JmsRequestContext {
    private static final Logger LOG = Logger.getLogger(JmsMapMessage.class.getName());
    private static final Class<?>[] STRING_ARG = {String.class};

    public boolean hasEntry(String name) {
        return Boolean.TRUE.equals(read("itemExists", name));
    }

    public String getMapProperty(String name) {
        Object value = read("getObject", name);
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(read("getBoolean", name));
    }

    public Byte getByte(String name) {
        return (Byte) read("getByte", name);
    }

    public Double getDouble(String name) {
        return (Double) read("getDouble", name);
    }

    public Float getFloat(String name) {
        return (Float) read("getFloat", name);
    }

    public Integer getInt(String name) {
        return (Integer) read("getInt", name);
    }

    public Long getLong(String name) {
        return (Long) read("getLong", name);
    }

    public String getString(String name) {
        return (String) read("getString", name);
    }

    private Object read(String getter, String name) {
        Object message = getMessage();
        if (message == null) {
            return null;
        }
        try {
            return ReflectionHelper.invokeMethodChecked(message, getter, STRING_ARG, new Object[]{name});
        } catch (ReflectionException2 ex) {
            if (!ex.isLoggingSuppressed()) {
                LOG.warn("Cannot read the map entry " + name + " of " + message.getClass().getName(), ex);
            }
            return null;
        }
    }
}
