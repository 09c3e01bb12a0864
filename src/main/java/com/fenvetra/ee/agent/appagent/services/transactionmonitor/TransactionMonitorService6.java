/*
 * Wires transaction discovery to a TransactionMonitorService5 observer that the constructor
 * creates and registers. Configuration and instrumentation requests are forwarded to that
 * observer. startInstrumentation passes the instrumentation and snapshot contexts with the current
 * match-point config and service endpoints, then activates it. Each update method lets the
 * superclass store the new data first, so the getters below return it. Then, only while the
 * service is enabled, it pushes the data to the observer and reactivates it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigUpdate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.matchrule.DefaultEntryPointDetector;
import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * Transaction Monitor Service is responsible for instrumenting code for transaction discovery and tracing.
 *
 */
public class TransactionMonitorService6 extends AbstractTransactionMonitorService implements SpringBeanDemarcator {

    private static final Logger logger = Logger.getLogger(
                                      decodeChars(toXorChars(
                                          "")));

    /**
     * Created once per service and reached from every update path; package-private so code in this
     * package can reach it, as getObserver also allows.
     */
    TransactionMonitorService5 observer;

    private TransactionMonitorConfig config = new TransactionMonitorConfig();

    public TransactionMonitorService6() {
        observer = new TransactionMonitorService5(this);
        // Registering the observer in the constructor means it is attached before configure or any
        // update can arrive.
        addObserver(observer);
    }
    
    @Override
    public void configure(ConfigData configData, IConfigManager manager) {
        // Configuration goes to the observer and not to the config field below.
        observer.initConfig(configData, manager);
    }

    /**
     * Static, so it is initialized at class load, before any constructor runs, despite its place
     * in the file.
     */
    private final static String serviceName = decodeChars(toXorChars(
                                          ""));

    @Override
    protected String getServiceName() {
        return serviceName;
    }

    @Override
    protected EntryPointDetector createEngine() {
        return new DefaultEntryPointDetector();
    }

    @Override
    public DiscoveryStrategyResolver getConfig() {
        // The same TransactionMonitorConfig instance is returned on every call.
        return config;
    }

    @Override
    protected void registerStartupTasks() {
        taskRegistry.register(
                new SpringBeanTransactionDetector(serviceContext));
    }

    @Override
    public void startInstrumentation(InstrumentationContext instrumentContext, SnapshotContext jxSnapshotContext) {
        // The match-point config and endpoints are read at this moment; later changes arrive
        // through the update methods.
        observer.initInstrumentation(instrumentContext, jxSnapshotContext, getMatchPointConfig(), getServiceEndpoints());
        observer.activate();
    }

    @Override
    public void onConfigUpdate(ConfigUpdate c) throws TransactionKey {
        // The superclass update runs first so that getMatchPointConfig returns the updated value
        // below.
        super.onConfigUpdate(c);

        // While disabled, the stored config still changes but the observer is neither updated nor
        // reactivated.
        if (isEnabled()) {
            observer.setMatchPointConfig(getMatchPointConfig());
            observer.activate();
        }
    }

    @Override
    public void updateServiceEndpoints(List<ServiceEndpointDefinition> list) {
        super.updateServiceEndpoints(list);

        if (isEnabled()) {
            observer.setServiceEndpoint(getServiceEndpoints());
            observer.activate();
        }
    }

    @Override
    public void updateServiceEndpointMatchConfigs(List<ServiceEndpointMatchConfig> list) {
        // Match-config changes are pushed as the full endpoint list from getServiceEndpoints, the
        // same way as endpoint updates.
        super.updateServiceEndpointMatchConfigs(list);

        if (isEnabled()) {
            observer.setServiceEndpoint(getServiceEndpoints());
            observer.activate();
        }
    }

    @Override
    public void updateMatchPointConfig(TransactionMatchPointConfig config) {
        // Unlike the other updates, no superclass method is called here; the config goes straight
        // to the observer, and only while enabled.
        if (isEnabled()) {
            observer.applyTransactionMatchPointConfig(config);
            observer.activate();
        }
    }

    @Override
    public void clearMatchPointConfig() {
        if (isEnabled()) {
            // Passing null clears the observer's match points; unlike the updates, this does not
            // call activate.
            observer.applyTransactionMatchPointConfig(null);
        }
    }

    @Override
    public void unsupported() {
        throw new UnsupportedOperationException();
    }

    public BeanRegistrar getBeanRegistrar() {
        // A new registrar wrapping the same observer is returned on each call.
        return new BeanRegistrar(observer);
    }

    TransactionMonitorService5 getObserver() {
        return observer;
    }

    /**
     * Only a one-character input is altered, by an XOR with a single constant; other inputs are
     * returned as a plain copy of their chars.
     */
    private static char[] toXorChars(String s) {
        char[] result = s.toCharArray();
        if (result.length == 1) {
            result[0] = (char) (result[0] ^ 12);
        }
        return result;
    }

    /**
     * Overwrites the array, XORing each char with a constant chosen by index modulo 5, and returns
     * the interned string.
     */
    private static String decodeChars(char[] chars) {
        int len = chars.length;
        for (int i=0;i<len;i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 10 : i % 5 == 1 ? 75 : i % 5 == 2 ? 13 : i % 5 == 3 ? 27 : 12));
        }
        return new String(chars).intern();
    }
}
