package com.fenvetra.ee.agent.appagent.kernel.config;

public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }
}
