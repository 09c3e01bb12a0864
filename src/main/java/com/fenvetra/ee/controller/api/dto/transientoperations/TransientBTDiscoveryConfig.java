package com.fenvetra.ee.controller.api.dto.transientoperations;

import java.util.HashMap;
import java.util.Map;

public class TransientBTDiscoveryConfig implements ITransientOperationParameters {
    private static final long serialVersionUID = 1L;
    private Map<String, String> configMap = new HashMap<String, String>();

    public Map<String, String> getConfigMap() {
        return this.configMap;
    }

}
