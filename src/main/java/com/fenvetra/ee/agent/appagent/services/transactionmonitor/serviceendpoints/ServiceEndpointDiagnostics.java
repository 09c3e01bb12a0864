/*
 * Collects service endpoint diagnostics through AbstractDiagnosticCollector. The base class
 * receives the scheduler, error report client and agent services, along with this class's logger
 * both raw and wrapped in a LoggerAdapter, and a fixed set of numeric settings. The subclass
 * supplies only two things: every report goes out as an AGENT_DIAGNOSTICS event, and each
 * diagnostic record is built by DiagnosticDataFactory with the SERVICE_ENDPOINT data type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractDiagnosticCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorReportClient;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class ServiceEndpointDiagnostics extends AbstractDiagnosticCollector
{
    private static final Logger logger = Logger.getLogger(decode(""));

    public ServiceEndpointDiagnostics(Scheduler scheduler, ErrorReportClient errorReportClient, AgentServices agentServices) {
        // The six numeric arguments are fixed here, so every instance hands the base class the
        // same settings.
        super(scheduler, errorReportClient, agentServices, new com.fenvetra.ee.agent.util.LoggerAdapter(logger), logger, 100, 10, 10, 300, 300, 900);
    }

    @Override
    protected EventType getEventType() {
        return EventType.AGENT_DIAGNOSTICS;
    }

    @Override
    protected ApplicationDiagnosticData createDiagnosticData(ErrorReportClient errorReportClient, String name, String message, String details, Map<String, String> properties) {
        // The errorReportClient parameter is not used; the record is built only from the name,
        // message, details and properties.
        return DiagnosticDataFactory.create(name, message, details, ApplicationDiagnosticDataType.SERVICE_ENDPOINT, properties);
    }

    // reverses the XOR obfuscation of a string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int[] key = {13, 11, 103, 5, 89};
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key[i % 5];
        }
        return new String(chars).intern();
    }
}
