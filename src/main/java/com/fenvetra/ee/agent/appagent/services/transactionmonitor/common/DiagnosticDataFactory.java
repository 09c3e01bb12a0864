package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

import java.util.Map;

/**
 * Creates the diagnostic data (errors, thread tasks, service endpoint
 * diagnostics) that the agent reports under a key.
 */
public final class DiagnosticDataFactory {
    private DiagnosticDataFactory() {
    }

    public static ApplicationDiagnosticData create(String key, String name, String details,
                                                   ApplicationDiagnosticDataType type) {
        ApplicationDiagnosticData data = new ApplicationDiagnosticData();
        data.setKey(key);
        data.setDiagnosticType(type);
        return data;
    }

    public static ApplicationDiagnosticData create(String key, String name, String details,
                                                   ApplicationDiagnosticDataType type, Map<String, String> properties) {
        return create(key, name, details, type);
    }
}
