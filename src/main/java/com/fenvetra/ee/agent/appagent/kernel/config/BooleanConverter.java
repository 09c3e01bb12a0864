package com.fenvetra.ee.agent.appagent.kernel.config;

class BooleanConverter implements ValueConverter<Boolean> {
    public Boolean convert(String value) {
        return Boolean.valueOf(value.trim());
    }
}
