package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.config.ConfigStore;

import java.util.HashMap;
import java.util.Map;

class ConfigSettingsLoader {

    void load(Map<String, String> settings) {
        if (settings == null || settings.isEmpty()) {
            return;
        }
        Map<String, String> values = new HashMap<String, String>(ConfigStore.getInstance().getValues());
        values.putAll(settings);
        ConfigStore.getInstance().updateConfig(values);
    }
}
