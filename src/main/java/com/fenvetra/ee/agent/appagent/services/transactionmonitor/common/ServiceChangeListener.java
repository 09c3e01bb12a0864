package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Set;

/**
 * Told when the set of classes registered under a service key changes.
 */
public interface ServiceChangeListener {

    void onServiceChange(String key, Set<String> classNames);
}
