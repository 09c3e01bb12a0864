package com.fenvetra.ee.agent.appagent.kernel.config;

class IntegerConverter implements ValueConverter<Integer> {
    public Integer convert(String value) {
        return Integer.valueOf(value.trim());
    }
}
