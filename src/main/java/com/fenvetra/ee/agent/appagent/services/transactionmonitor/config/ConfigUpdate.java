package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.appdynamics.org.w3c.dom.Element;

public class ConfigUpdate {
    private final ConfigConstants config;
    private final boolean initial;

    public ConfigUpdate(ConfigConstants config, boolean initial) {
        this.config = config;
        this.initial = initial;
    }

    public ConfigConstants getConfig() {
        return this.config;
    }

    public Element getElement(String name) {
        return this.config == null ? null : this.config.getElement(name);
    }
}
