package com.fenvetra.ee.controller.api.dto;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiagnosticsMap implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public DiagnosticsMap(Map<?, ?> values) {
        if (values != null) {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                this.values.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(this.values);
    }
}
