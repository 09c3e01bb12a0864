package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.resolver.ResolverSettings;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.security.KeyStore;
import java.util.Map;

public interface ControllerRequest extends ServerRequest {
    static void configure(ResolverSettings settings, LoggerAdapter logger, boolean sslEnabled, KeyStore keyStore) {
        RequestBase.configure(settings, logger, sslEnabled, keyStore);
    }

    void setNodeId(String nodeId);

    void setEventData(EventType eventType);

    void setEventData(NotificationSeverity severity);

    void setEventData(String summary);

    void setEventData(Map<String, String> details);

    ControllerContext execute();

    boolean isSuccessful();

    boolean isRequestLoggingEnabled();

    String getStatusMessage();
}
