package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotElement;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestParameter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a snapshot reports about its HTTP request: the URL, the session id and the parameters and
 * headers that the HTTP request data gatherers of the entry point name.
 */
public class RequestSnapshotElement implements SnapshotElement {
    public static final RequestSnapshotElement EMPTY = new RequestSnapshotElement();

    private final Map<String, String> data;
    private final Map<String, Object> requestAttributes;

    private RequestSnapshotElement() {
        this.data = Collections.emptyMap();
        this.requestAttributes = Collections.emptyMap();
    }

    public RequestSnapshotElement(TransactionMonitor monitor, TransactionContext2 context,
            List<HTTPRequestDataGathererConfig> snapshotConfig, HttpRequestInfo request,
            Map<String, Object> requestAttributes) {
        this.data = new LinkedHashMap<String, String>();
        this.requestAttributes = requestAttributes != null ? requestAttributes : Collections.<String, Object>emptyMap();
        if (request == null || snapshotConfig == null) {
            return;
        }
        for (HTTPRequestDataGathererConfig config : snapshotConfig) {
            if (config.isGatherURL() && request.getUrl() != null) {
                data.put("URL", request.getUrl());
            }
            if (config.isGatherSessionId() && request.getSessionId() != null) {
                data.put("SessionId", request.getSessionId());
            }
            if (config.getRequestParameters() != null) {
                for (HTTPRequestParameter parameter : config.getRequestParameters()) {
                    String value = request.getParameter(parameter.getName());
                    if (value != null) {
                        data.put(parameter.getDisplayName() != null ? parameter.getDisplayName() : parameter.getName(), value);
                    }
                }
            }
            if (config.getHeaders() != null) {
                for (String header : config.getHeaders()) {
                    String value = request.getHeaderValue(header);
                    if (value != null) {
                        data.put(header, value);
                    }
                }
            }
        }
    }

    public Map<String, Object> getRequestAttributes() {
        return requestAttributes;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public void fillSegment(RequestSegmentData segment) {
        Map<String, String> properties = new LinkedHashMap<String, String>(data);
        String url = properties.remove("URL");
        if (url != null) {
            segment.setUrl(url);
        }
        String sessionId = properties.remove("SessionId");
        if (sessionId != null) {
            segment.setHttpSessionID(sessionId);
        }
        SnapshotData.addProperties(segment, properties);
    }
}
