package com.fenvetra.ee.agent.commonservices;

public interface ConfigChangeListener {

    void onConfigChange(String name, String value);
}
