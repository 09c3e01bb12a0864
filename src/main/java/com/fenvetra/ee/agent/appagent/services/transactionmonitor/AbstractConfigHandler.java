/*
 * Routes three events to overridable hooks, each after the superclass has handled it: configure
 * with ConfigData, setDiscoveryEntries and instrument. Each event passes down a chain of methods
 * that only call the next link, ending in an empty hook: configWasArmed, applyConfig or
 * initialize(InstrumentationContext, SnapshotContext). A subclass can override any link, and the
 * links after it run only if the override calls super. The class also keeps an enabled flag and a
 * display name that falls back to the simple class name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSnapshot;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractConfigHandler extends ExitPointConfigurator implements TransactionService {
	
	/**
	 * Volatile, so a value written by setEnabled on one thread is seen by isEnabled on another
	 * without locking; it starts true.
	 */
	private volatile boolean enabled = true;
	
	@Override
	public void configure(ConfigData data, IConfigManager configManager) {
		// The superclass runs first, so its configuration is in place before the initialize hook
		// runs.
		super.configure(data, configManager);
		initialize(data, configManager);
	}

	@Override
	public void setDiscoveryEntries(DiscoveryEntryList entries, boolean discoveryEnabled) {
		super.setDiscoveryEntries(entries, discoveryEnabled);
		// A new ConfigSnapshot wraps the entries on each call, and discoveryEnabled is passed down
		// the chain as createOnLoad.
		onConfigUpdate(new ConfigSnapshot(entries), discoveryEnabled);
	}

	/**
	 * This overload takes ConfigData and is separate from the initialize(InstrumentationContext,
	 * SnapshotContext) overload that ends the instrumentation chain.
	 */
	public void initialize(ConfigData data, IConfigManager configManager) {
		configWasArmed(data, configManager);
	}

	public void configWasArmed(ConfigData data, IConfigManager configManager) {}
	
	/**
	 * The chain runs reportTransactions, configure, applyTransactionDefinitions, processConfig,
	 * applyRules, updateExitCalls and then applyConfig.
	 */
	public void onConfigUpdate(ConfigSnapshot data, boolean createOnLoad) {
		reportTransactions(data, createOnLoad);
	}

	public void reportTransactions(ConfigSnapshot data, boolean createOnLoad) {
		configure(data, createOnLoad);
	}

	public void configure(ConfigSnapshot data, boolean createOnLoad) {
		applyTransactionDefinitions(data, createOnLoad);
	}

	public void applyTransactionDefinitions(ConfigSnapshot data, boolean createOnLoad) {
		processConfig(data, createOnLoad);
	}

	public void processConfig(ConfigSnapshot data, boolean createOnLoad) {
		applyRules(data, createOnLoad);
	}

	public void applyRules(ConfigSnapshot data, boolean createOnLoad) {
		updateExitCalls(data, createOnLoad);
	}

	public void updateExitCalls(ConfigSnapshot data, boolean createOnLoad) {
		applyConfig(data, createOnLoad);
	}

	/**
	 * This empty hook ends the snapshot chain, so a subclass that overrides nothing applies no
	 * configuration.
	 */
	public void applyConfig(ConfigSnapshot data, boolean createOnLoad) {}
	
	public void onConfigRemove(ConfigSnapshot data) {}
	
	public void onContextChange(InstrumentationContext context, SnapshotContext snapshotContext) {
		startCollection(context, snapshotContext);
	}

	public void startCollection(InstrumentationContext context, SnapshotContext snapshotContext) {
		start(context, snapshotContext);
	}

	public void start(InstrumentationContext context, SnapshotContext snapshotContext) {
		registerInterceptors(context, snapshotContext);
	}

	public void registerInterceptors(InstrumentationContext context, SnapshotContext snapshotContext) {
		bindInterceptors(context, snapshotContext);
	}

	public void bindInterceptors(InstrumentationContext context, SnapshotContext snapshotContext) {
		// This calls the InstrumentationContext overload of initialize, not the ConfigData
		// overload used by configure.
		initialize(context, snapshotContext);
	}

	@Override
	public void instrument(InstrumentationContext context, SnapshotContext snapshotContext) {
		// The superclass instruments first, then the onContextChange chain runs.
		super.instrument(context, snapshotContext);
		onContextChange(context, snapshotContext);
	}

	public void initialize(InstrumentationContext context, SnapshotContext snapshotContext) {}
	
	public void reset() {}
	
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        // The log line comes after the write, so it shows the new value, and the type name comes
        // from the getter chain below.
        logger.info(messages[1] + getInterceptorType() + messages[0] + this.enabled);
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    /**
     * Each getter here returns the next one until getDefaultName, so a subclass override at any
     * step changes the name returned by every earlier getter.
     */
    protected String getInterceptorType() {
        return getServiceName();
    }

    protected String getServiceName() {
        return getComponentName();
    }

    protected String getComponentName() {
        return getName();
    }

    protected String getName() {
        return getHandlerName();
    }

    protected String getHandlerName() {
        return getMonitorType();
    }

    protected String getMonitorType() {
        return getEntryPointName();
    }

    protected String getEntryPointName() {
        return getModuleName();
    }

    protected String getModuleName() {
        return getSectionName();
    }

    protected String getSectionName() {
        return getDefaultName();
    }

    protected String getDefaultName() {
        // For an anonymous subclass, getSimpleName returns an empty string.
        return getClass().getSimpleName();
    }
    
    private static final String[] messages = new String[]{
        decode(""),
        decode("")
	};  

    private static final Logger  logger  = Logger.getLogger(decode(""));

    /**
     * Decodes a masked string constant.
     */
    private static String decode(String str) {
    	char[] temp = str.toCharArray();
    	// A one-character input is XORed with an extra value before the loop, so its only
    	// character is XORed twice.
    	if(temp.length==1) temp[0] ^= 0x66;
        
        int key;
        for (int i = 0, l = temp.length; i < l; i++) {
        	// The key depends on the position modulo 5, so the key pattern repeats every five
        	// characters.
        	switch(i%5) {
        	case 0: key = 9; break;
        	case 1: key = 17; break;
        	case 2: key = 47; break;
        	case 3: key = 18; break;
        	default: key = 102;
        	}
            temp[i] ^= key;
        }
        // Interning returns the pooled instance, so equal results share one String object.
        return new String(temp).intern();
    }

}
