package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * How one identity property of a backend turns into part of the backend's
 * name, as configured by a backend identity option.
 */
public interface BackendNamingStrategy {

    String getName();

    String getPropertyName();

    boolean isActive();

    String getSeparator();

    String createName(String value);

    NameValuePair[] getArguments();

    NameValuePair[] getParameters();
}
