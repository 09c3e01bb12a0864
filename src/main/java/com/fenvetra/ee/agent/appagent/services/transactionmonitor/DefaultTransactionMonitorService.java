/*
 * Keeps one TransactionMonitorConfigurer in step with the state its base class holds, and has it
 * re-register all of its rules after each change. Each override of applyConfig,
 * applyEndpointDefinitions and applyEndpointMatchConfigs first lets the base class handle the
 * update through super. Only when isEnabled() is true does it then push the matching getter's
 * result into the configurer and call registerAllRules. updateMatchPointConfig and
 * clearMatchPointConfig are also gated on isEnabled(). onTransaction is not gated: it reconfigures
 * and re-registers on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.DefaultEntryPointDetector;
import com.fenvetra.matchrule.EntryPointDetector;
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
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * Delegates to TransactionMonitorConfigurer for rule registration.
 */
public class DefaultTransactionMonitorService extends AbstractTransactionMonitorService {

	/**
	 * The single configurer that every hook below writes into; it is created in the constructor
	 * and has package visibility.
	 */
	TransactionMonitorConfigurer matchPointManager;
	/**
	 * Returned by getConfig; each service instance gets its own resolver.
	 */
	private DefaultDiscoveryStrategyResolver configProvider = new DefaultDiscoveryStrategyResolver();
	private static final String serviceName = decodeString(toXorChars(""));

	public DefaultTransactionMonitorService() {
		this.matchPointManager = new TransactionMonitorConfigurer();
	}

	@Override
	protected EntryPointDetector createDefaultContext() {
		return new DefaultEntryPointDetector();
	}

	@Override
	public DiscoveryStrategyResolver getConfig() {
		return configProvider;
	}

	@Override
	protected String getServiceName() {
		return serviceName;
	}

	@Override
	public void configure(ConfigData info, IConfigManager config) {
		matchPointManager.initialize(info, config);
	}

    @Override
    public void applyConfig(ConfigUpdate update) throws TransactionKey {
		// The super call runs before getTransactionConfig() below, so anything the base class
		// records from this update is what gets pushed.
		super.applyConfig(update);
		if (isEnabled()) {
			matchPointManager.setTransactionConfig(getTransactionConfig());
			// Every push is followed by a full re-registration, so the rules always reflect the
			// latest config and endpoints together.
			matchPointManager.registerAllRules();
		}
	}

    @Override
    public void applyEndpointDefinitions(List<ServiceEndpointDefinition> endpointDefs) {
		super.applyEndpointDefinitions(endpointDefs);
		if (isEnabled()) {
			// Both endpoint hooks push the combined getEndpoints() result rather than the list
			// passed in, so definitions and match configs end up registered together.
			matchPointManager.setEndpoints(getEndpoints());
			matchPointManager.registerAllRules();
		}
	}

    @Override
    public void applyEndpointMatchConfigs(List<ServiceEndpointMatchConfig> endpointDefs) {
		super.applyEndpointMatchConfigs(endpointDefs);
		if (isEnabled()) {
			matchPointManager.setEndpoints(getEndpoints());
			matchPointManager.registerAllRules();
		}
	}

	@Override
	public void onTransaction(InstrumentationContext iContext, SnapshotContext tContext) {
		// Passes both contexts plus the current config and endpoints in one call, then
		// re-registers even when the service is disabled.
		matchPointManager.configure(iContext, tContext, getTransactionConfig(), getEndpoints());
		matchPointManager.registerAllRules();
	}

    @Override
    public void updateMatchPointConfig(TransactionMatchPointConfig config) {
        if (isEnabled()) {
            matchPointManager.setMatchPointConfig(config);
            matchPointManager.registerAllRules();
        }
	}

    @Override
    public void clearMatchPointConfig() {
        if (isEnabled()) {
            // Unlike updateMatchPointConfig, clearing does not call registerAllRules. Rules change
            // only on the next hook that re-registers.
            matchPointManager.setMatchPointConfig((TransactionMatchPointConfig) null);
        }
	}

    @Override
    protected void registerHandlers() {
        // The handler is built with this service's serviceContext. The base class supplies
        // handlerRegistry and serviceContext.
        handlerRegistry.register(new TransactionMonitorEventHandler(this.serviceContext));
	}

    @Override
    public void unsupportedAction() {
        // Throws for every call; this service supports no such action.
        throw new UnsupportedOperationException();
    }

    private static char[] toXorChars(String xorix) {
        char[] data = xorix.toCharArray();
        if (data.length == 1) {
            data[0] ^= 41;
        }
        return data;
    }

    private static String decodeString(char[] encryptedString) {
        // XORs each char in place with a key chosen by index mod 5: indices 0 to 3 use 38, 20, 41
        // and 62, and index 4 keeps ')'. The result is then interned.
        for (int i = 0, l = encryptedString.length, x = 0; i < l; i++) {
            x = ')';
            switch (i % 5) {
            case 0:
                x = 38;
                break;
            case 1:
                x = 20;
                break;
            case 2:
                x = 41;
                break;
            case 3:
                x = 62;
                break;
            }
            encryptedString[i] ^= x;
        }
        return new String(encryptedString).intern();
    }

    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
}
