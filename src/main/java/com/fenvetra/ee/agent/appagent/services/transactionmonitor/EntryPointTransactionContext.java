package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The request data that the data gatherers of a business transaction's entry point collect for a
 * snapshot: URL, session id, parameters, headers, cookies and session keys. The values are read while
 * the request is still there and added to the transaction's properties.
 */
public class EntryPointTransactionContext {
    public static final EntryPointTransactionContext EMPTY = new EntryPointTransactionContext();

    private final Map<String, String> data;

    private EntryPointTransactionContext() {
        data = Collections.emptyMap();
    }

    public EntryPointTransactionContext(TransactionMonitor monitor, ExitCallContext context,
                                        List<HTTPRequestDataGathererConfig> configs, HttpRequestInfo request,
                                        Map<String, Object> attributes) {
        data = new LinkedHashMap<String, String>();
        if (request != null && configs != null) {
            for (HTTPRequestDataGathererConfig config : configs) {
                gather(config, request, attributes);
            }
        }
        if (context != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                context.getProperties().add(new TransactionProperty(entry.getKey(), entry.getValue()));
            }
        }
    }

    private void gather(HTTPRequestDataGathererConfig config, HttpRequestInfo request, Map<String, Object> attributes) {
        if (config.isGatherURL()) {
            put("URL", request.getUrl());
        }
        if (config.isGatherSessionId()) {
            put("SessionID", request.getSessionId());
        }
        if (config.getRequestParameters() != null) {
            for (HTTPRequestParameter parameter : config.getRequestParameters()) {
                String[] values = request.getValues(parameter.getName());
                if (values != null) {
                    String name = parameter.getDisplayName() != null ? parameter.getDisplayName() : parameter.getName();
                    put(name, values.length == 1 ? values[0] : Arrays.toString(values));
                }
            }
        }
        if (config.getHeaders() != null) {
            for (String header : config.getHeaders()) {
                put(header, request.getHeaderValue(header));
            }
        }
        if (config.getCookieNames() != null) {
            for (String cookie : config.getCookieNames()) {
                put(cookie, request.getCookieValue(cookie));
            }
        }
        if (config.getSessionKeys() != null && attributes != null) {
            for (String key : config.getSessionKeys()) {
                Object value = attributes.get(key);
                put(key, value != null ? String.valueOf(value) : null);
            }
        }
    }

    private void put(String name, String value) {
        if (name != null && value != null) {
            data.put(name, value);
        }
    }

}
