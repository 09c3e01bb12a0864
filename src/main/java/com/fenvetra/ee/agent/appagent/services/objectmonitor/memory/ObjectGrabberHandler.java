package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;

/**
 * The handler of an object grabber rule's binding: how to name a grabbed object, the tracking settings and the id
 * of the rule's configuration.
 */
public class ObjectGrabberHandler implements InterceptorHandler {

    private final ObjectDataTransformer dataTransformer;
    private final String trackingSettings;
    private final Long trackingDescriptor;

    public ObjectGrabberHandler(ObjectDataTransformer dataTransformer, String trackingSettings, Long trackingDescriptor) {
        this.dataTransformer = dataTransformer;
        this.trackingSettings = trackingSettings;
        this.trackingDescriptor = trackingDescriptor;
    }

    public ObjectDataTransformer getDataTransformer() {
        return dataTransformer;
    }

    public String getTrackingSettings() {
        return trackingSettings;
    }

    public Long getTrackingDescriptor() {
        return trackingDescriptor;
    }
}
