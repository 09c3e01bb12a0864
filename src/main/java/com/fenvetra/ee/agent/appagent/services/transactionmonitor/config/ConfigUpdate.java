package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.appdynamics.org.w3c.dom.Element;

public class ConfigUpdate {
    private final ConfigConstants config;

    public ConfigUpdate(ConfigConstants config) {
        this.config = config;
    }

    public Element getElement(String name) {
        return this.config == null ? null : this.config.getElement(name);
    }
}
