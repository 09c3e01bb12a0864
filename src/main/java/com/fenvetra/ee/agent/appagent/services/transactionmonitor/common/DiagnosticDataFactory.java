package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;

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
        data.setName(name);
        data.setDetails(details);
        data.setDiagnosticType(type);
        return data;
    }

    public static ApplicationDiagnosticData create(String key, String name, String details,
                                                   ApplicationDiagnosticDataType type, Map<String, String> properties) {
        ApplicationDiagnosticData data = create(key, name, details, type);
        data.setProperties(properties);
        return data;
    }

    public static ApplicationDiagnosticData create(String key, String name, String details,
                                                   ApplicationDiagnosticDataType type, EntityDefinition[] entities,
                                                   byte[] data) {
        ApplicationDiagnosticData diagnosticData = create(key, name, details, type);
        diagnosticData.setEntities(entities);
        diagnosticData.setData(data);
        return diagnosticData;
    }
}
