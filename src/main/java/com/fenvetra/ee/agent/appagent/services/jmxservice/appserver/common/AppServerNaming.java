package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;

import java.lang.reflect.Array;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Reads and writes MBean attributes by name. A name "attribute.key" reads the item "key" of a composite attribute;
 * composite and array values are flattened into one attribute per item, at most {@link #limit} of them.
 */
public final class AppServerNaming {

    public static final int defaultLimit = 100;
    public static volatile int limit = defaultLimit;

    private AppServerNaming() {
    }

    public static boolean hasCustomAccessor(MBeanServer server, String attributeName, ObjectName name) {
        int dot = attributeName.indexOf('.');
        if (dot <= 0 || dot == attributeName.length() - 1) {
            return false;
        }
        try {
            String base = attributeName.substring(0, dot);
            for (MBeanAttributeInfo info : server.getMBeanInfo(name).getAttributes()) {
                if (info.getName().equals(base)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static Object getCustomAttribute(MBeanServer server, String attributeName, ObjectName name) throws Exception {
        int dot = attributeName.indexOf('.');
        Object value = server.getAttribute(name, attributeName.substring(0, dot));
        String key = attributeName.substring(dot + 1);
        if (value instanceof CompositeData) {
            CompositeData data = (CompositeData) value;
            return data.containsKey(key) ? data.get(key) : null;
        }
        return null;
    }

    public static Object getAttribute(MBeanServer server, String attributeName, ObjectName name) throws Exception {
        return server.getAttribute(name, attributeName);
    }

    /**
     * Converts the string form of an attribute value to the attribute's declared type.
     */
    public static Object convertValue(String attributeName, String value, ObjectName name, MBeanServer server) throws Exception {
        MBeanInfo info = server.getMBeanInfo(name);
        for (MBeanAttributeInfo attribute : info.getAttributes()) {
            if (attribute.getName().equals(attributeName)) {
                return convert(attribute.getType(), value);
            }
        }
        return value;
    }

    static Object convert(String type, String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if ("int".equals(type) || Integer.class.getName().equals(type)) {
            return Integer.valueOf(v);
        }
        if ("long".equals(type) || Long.class.getName().equals(type)) {
            return Long.valueOf(v);
        }
        if ("boolean".equals(type) || Boolean.class.getName().equals(type)) {
            return Boolean.valueOf(v);
        }
        if ("double".equals(type) || Double.class.getName().equals(type)) {
            return Double.valueOf(v);
        }
        if ("float".equals(type) || Float.class.getName().equals(type)) {
            return Float.valueOf(v);
        }
        if ("short".equals(type) || Short.class.getName().equals(type)) {
            return Short.valueOf(v);
        }
        if ("byte".equals(type) || Byte.class.getName().equals(type)) {
            return Byte.valueOf(v);
        }
        return value;
    }

    public static void flattenAttribute(String name, Object value, List<MBeanAttribute> out, MBeanAttributeInfo info) {
        boolean writable = info != null && info.isWritable();
        if (out.size() >= limit) {
            return;
        }
        if (value instanceof CompositeData) {
            CompositeData data = (CompositeData) value;
            for (String key : data.getCompositeType().keySet()) {
                flattenAttribute(name + "." + key, data.get(key), out, null);
            }
        } else if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length && out.size() < limit; i++) {
                flattenAttribute(name + "[" + i + "]", Array.get(value, i), out, null);
            }
        } else {
            out.add(new MBeanAttribute(name, value == null ? null : value.getClass().getName(), String.valueOf(value),
                    writable));
        }
    }
}
