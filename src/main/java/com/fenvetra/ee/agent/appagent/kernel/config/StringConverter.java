package com.fenvetra.ee.agent.appagent.kernel.config;

class StringConverter implements ValueConverter<String> {
    public String convert(String value) {
        return value;
    }
}
