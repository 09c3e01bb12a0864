package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.AgentConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.RegistrationState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.util.PropertyUtil;

import java.util.Observer;

/**
 * Static access to the transaction monitor of this component for code that
 * is not handed it, and to the component's registration and class loading settings.
 */
public final class ComponentIdentity {
    public static int counter;

    static final String MAX_LOADING_PROPERTY = "transaction-monitor.max-loading-classes";
    static final String PACKAGE_THRESHOLD_PROPERTY = "transaction-monitor.max-loading-classes-per-package";
    static final String CLASS_ANNOTATIONS_PROPERTY = "transaction-monitor.service-names-from-annotations";
    static final int DEFAULT_MAX_LOADING = 100;
    static final int DEFAULT_PACKAGE_THRESHOLD = 0;

    private ComponentIdentity() {
    }

    public static TransactionMonitor getTransactionMonitor() {
        return TransactionMonitorService.getTransactionMonitor();
    }

    public static TransactionMonitor getInstance() {
        return TransactionMonitorService.getTransactionMonitor();
    }

    public static void addObserver(Observer observer) {
        TransactionMonitorService.addConfigObserver(observer);
    }

    public static RegistrationState getContext() {
        AgentConfiguration configuration = getTransactionMonitor().getAgentIdentity();
        return configuration != null ? (RegistrationState) configuration.getConfigurationContext() : null;
    }

    public static int getLoadTime() {
        return intProperty(MAX_LOADING_PROPERTY, DEFAULT_MAX_LOADING);
    }

    public static int getCodeGenMode() {
        return intProperty(PACKAGE_THRESHOLD_PROPERTY, DEFAULT_PACKAGE_THRESHOLD);
    }

    public static boolean usesClassAnnotations() {
        return Boolean.parseBoolean(PropertyUtil.getProperty(CLASS_ANNOTATIONS_PROPERTY, "true").trim());
    }

    private static int intProperty(String name, int defaultValue) {
        String value = PropertyUtil.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
