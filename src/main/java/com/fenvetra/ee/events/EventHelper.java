package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.DiagnosticsMap;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventHelper {
    private static final EventHelper INSTANCE = new EventHelper();
    private final DiagnosticsFormatter diagnosticsFormatter = new DiagnosticsFormatter();

    public static EventHelper getInstance() {
        return INSTANCE;
    }

    public DiagnosticsFormatter getDiagnosticsFormatter() {
        return this.diagnosticsFormatter;
    }

    public static class DiagnosticsFormatter {
        public Map<String, String> format(DiagnosticsMap diagnostics) {
            Map<String, String> result = new LinkedHashMap<String, String>();
            for (Map.Entry<String, Object> entry : diagnostics.getValues().entrySet()) {
                result.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return result;
        }
    }
}
