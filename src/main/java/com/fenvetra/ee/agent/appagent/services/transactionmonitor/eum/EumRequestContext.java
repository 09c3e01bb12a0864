package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import java.util.UUID;

public class EumRequestContext {
    private String name;
    private String key;
    private boolean enabled;
    private long startTime;

    public void begin(String name) {
        this.name = name;
        this.key = UUID.randomUUID().toString();
        this.startTime = System.currentTimeMillis();
        this.enabled = true;
    }

    public void reset() {
        this.enabled = false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return this.key;
    }

    public StringBuilder describe(StringBuilder builder) {
        if (builder == null) {
            builder = new StringBuilder(64);
        }
        builder.append("key=").append(this.key);
        if (this.name != null) {
            builder.append(";name=").append(this.name);
        }
        builder.append(";start=").append(this.startTime);
        return builder;
    }
}
