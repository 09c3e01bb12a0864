/*
 * A transaction monitor service that splits its work between a ServiceMonitorConfigurer for entry
 * tracking and a TransactionMatchPointInstrumenter for instrumentation. configure builds both from
 * the config manager. startMonitoring initializes both with the current match-point config and
 * endpoints, then starts and instruments. applyConfig and updateServiceEndpoints let the base
 * class update first and, once started, push the new values into both helpers and run start and
 * instrument again. configure must precede startMonitoring, or the helper fields are still null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.DefaultEntryPointDetector;
import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigUpdate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;

import java.util.List;

public class TransactionMonitorConfigurator2 extends AbstractTransactionMonitorService
{
    /**
     * Null until configure runs. Each call to configure replaces it.
     */
    private ServiceMonitorConfigurer transactionTracker;
    private TransactionMatchPointInstrumenter exitTracker;
    /**
     * Created in the constructor, so getDiscoveryStrategyResolver works even before configure.
     */
    private DefaultDiscoveryStrategyResolver configuration;
    private static final String strings;
    
    public TransactionMonitorConfigurator2() {
        super();
        this.configuration = new DefaultDiscoveryStrategyResolver();
    }
    
    @Override
    public void configure(final ConfigData service, final IConfigManager config) {
        // Reads the shared flag before building the helpers and writes back its negation only
        // while checkToggle is true.
        final boolean toggleFlag = EntryPointInterceptorBase.toggleFlag;
        // Calling configure again discards both previous helpers along with any state they held.
        this.transactionTracker = new ServiceMonitorConfigurer(config);
        this.exitTracker = new TransactionMatchPointInstrumenter(config);
        if (AFastMethodInterceptor.checkToggle) {
            EntryPointInterceptorBase.toggleFlag = !toggleFlag;
        }
    }
    
    @Override
    protected String getMonitorName() {
        return TransactionMonitorConfigurator2.strings;
    }
    
    @Override
    protected EntryPointDetector createEntryPointDetector() {
        // A new detector is created on every call.
        return new DefaultEntryPointDetector();
    }
    
    @Override
    public DiscoveryStrategyResolver getDiscoveryStrategyResolver() {
        return this.configuration;
    }
    
    @Override
    protected void registerEntryRules() {
        // Adds one rule per call, built from the base class's serviceConfig. Calling it twice
        // leaves two rules.
        this.entryRules.add(new DefaultEntryRule(this.serviceConfig));
    }
    
    @Override
    public void startMonitoring(final InstrumentationContext bigSight, final SnapshotContext snapshot) {
        // Read before any work. If true, checkToggle is flipped after instrumenting, linking this
        // to the flip done in configure.
        final boolean toggleFlag = EntryPointInterceptorBase.toggleFlag;
        // Both helpers receive the same config and endpoint snapshot before either starts.
        this.transactionTracker.initialize(bigSight, snapshot, this.getMatchPointConfig(), this.getServiceEndpoints());
        this.exitTracker.initialize(bigSight, snapshot, this.getMatchPointConfig(), this.getServiceEndpoints());
        this.transactionTracker.start();
        this.exitTracker.instrument();
        if (toggleFlag) {
            AFastMethodInterceptor.checkToggle = !AFastMethodInterceptor.checkToggle;
        }
    }
    
    /**
     * Does nothing, so the helpers keep their state after shutdown.
     */
    @Override
    public void shutdown() {
    }
    
    @Override
    public void applyConfig(final ConfigUpdate evt) throws TransactionKey {
        // The base class goes first so getMatchPointConfig already returns the new value. If it
        // throws TransactionKey, the helpers are left untouched.
        super.applyConfig(evt);
        // Before start, only the base state changes. startMonitoring later reads the updated
        // values through the getters.
        if (this.isStarted()) {
            this.transactionTracker.setMatchPointConfig(this.getMatchPointConfig());
            this.exitTracker.setMatchPointConfig(this.getMatchPointConfig());
            this.transactionTracker.start();
            this.exitTracker.instrument();
        }
    }
    
    @Override
    public void updateServiceEndpoints(final List<ServiceEndpointDefinition> serviceEndpoints) {
        // Same order as applyConfig: the base update first, then the helpers only once started.
        super.updateServiceEndpoints(serviceEndpoints);
        if (this.isStarted()) {
            this.transactionTracker.setEndpoints(this.getServiceEndpoints());
            this.exitTracker.setServiceEndpoint(this.getServiceEndpoints());
            this.transactionTracker.start();
            this.exitTracker.instrument();
        }
    }
    
    static {
        strings = decode("".toCharArray());
    }
    
    /**
     * Reverses the XOR masking of a string constant.
     */
    private static String decode(final char[] mashedChars) {
        // Keys by i mod 5 are 15, 31, 121, 42 and 87. For example, index 4 uses 87. The input
        // array is overwritten, and the interned result is returned.
        int length;
        final int n = (length = mashedChars.length);
        int i = 0;
        while (n > i) {
            final char[] mangledChars = mashedChars;
            final int pos = i;
            switch (i % 5) {
                case 0: {
                    length = 15;
                    break;
                }
                case 1: {
                    length = 31;
                    break;
                }
                case 2: {
                    length = 121;
                    break;
                }
                case 3: {
                    length = 42;
                    break;
                }
                default: {
                    length = 87;
                    break;
                }
            }
            final int obfs_key = length;
            length = mangledChars[pos];
            mangledChars[pos] = (char)(length ^ obfs_key);
            i = i + 1;
        }
        return new String(mashedChars).intern();
    }
}
