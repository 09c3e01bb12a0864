package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.rest.controller.request.ConfigRequest2;

public interface ConfigDataListener {
    void applyTimestamps(ConfigRequest2 configRequest);

    void loadConfiguration(ConfigRequest2 configRequest);

    default void handleRequest(ConfigRequest2 configRequest) {
        applyTimestamps(configRequest);
    }
}
