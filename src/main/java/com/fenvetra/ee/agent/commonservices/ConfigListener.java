package com.fenvetra.ee.agent.commonservices;

/**
 * Listens to configuration changes; a listener overrides the kind of change it handles.
 */
public interface ConfigListener extends ConfigChangeListener {

    default void onConfigChanged(String key, String value) {
    }

    default void onConfigChange(String name, String value) {
        onConfigChanged(name, value);
    }
}
