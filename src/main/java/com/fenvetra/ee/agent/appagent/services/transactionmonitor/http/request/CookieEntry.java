package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.lang.reflect.Method;

/**
 * A cookie or header of a request: its name and value, read from the container's cookie object when one is
 * given.
 */
public class CookieEntry {
    private final String name;
    private final Object source;
    private String value;
    private String path;
    private int maxAge = -1;
    private boolean secure;
    private boolean loaded;

    public CookieEntry(String name, Object source) {
        this.name = name;
        this.source = source;
    }

    public CookieEntry(String name, String value, String path) {
        this.name = name;
        this.source = null;
        this.value = value;
        this.path = path;
        this.loaded = true;
    }

    private void load() {
        if (this.loaded) {
            return;
        }
        this.loaded = true;
        if (this.source == null) {
            return;
        }
        Object v = read("getValue");
        this.value = v != null ? v.toString() : null;
        Object p = read("getPath");
        this.path = p != null ? p.toString() : null;
        Object age = read("getMaxAge");
        if (age instanceof Integer) {
            this.maxAge = (Integer) age;
        }
        this.secure = Boolean.TRUE.equals(read("getSecure"));
    }

    private Object read(String methodName) {
        try {
            Method method = this.source.getClass().getMethod(methodName);
            return method.invoke(this.source);
        } catch (Exception e) {
            return null;
        }
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        load();
        return this.value;
    }

    public String getPath() {
        load();
        return this.path;
    }

    public int getMaxAge() {
        load();
        return this.maxAge;
    }

    public void setMaxAge(int maxAge) {
        load();
        this.maxAge = maxAge;
    }

    public boolean isSecure() {
        load();
        return this.secure;
    }

    @Override
    public String toString() {
        return this.name + '=' + getValue();
    }
}
