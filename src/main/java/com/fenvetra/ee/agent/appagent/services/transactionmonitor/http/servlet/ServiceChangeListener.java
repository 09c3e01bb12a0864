package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import java.util.Set;

public interface ServiceChangeListener {

    void handleServiceChange(String key, Set<String> classNames);
}
