/*
 * Runs POJO transaction monitoring by merging custom match point definitions from a local POJO
 * store into the transaction match point config. Which store entries are used depends on a list of
 * POJOFramework selections set by a config property. applyConfig builds that merged config,
 * updates the registry, refreshes instrumentation and restarts the CustomMatchPointBinder with it.
 * initialize loads the store, registers this object as a property listener and resets the
 * selection to ALL. servicePropertyChanged rebuilds the selection and replays the last applied
 * ConfigUpdate. The other update methods pass new configs or endpoints to the binder only while
 * the service is active. PojoFlowState.branchState, read into a local at the start, lets loops run
 * fully when zero and stops them after one element otherwise.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.matchrule.DefaultServiceDescriptor;
import com.fenvetra.matchrule.ServiceDescriptor;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DefaultDiscoveryStrategyResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigUpdate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.LocalPojoEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.LocalPojoStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.POJOFramework;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointInterceptor;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

public class PojoTransactionManager extends AbstractTransactionMonitorService implements ServicePropertyListener
{

	private static final Logger LOG;

	private static final String FRAMEWORK_PROPERTY_KEY;

	/**
	 * Index 0 is the service name, 1 the listener registration name, 2 the warning prefix for an
	 * unknown framework and 3 the warning for a failed reapply.
	 */
	private static final String[] TEXTS;

	private List<POJOFramework> frameworks;

	private DefaultDiscoveryStrategyResolver matchConfigs = new DefaultDiscoveryStrategyResolver();

	private CustomMatchPointBinder endpointMatcher;
	private final LocalPojoStore localPojoStore;
	/**
	 * The last update passed to applyConfig, kept so a framework property change can reapply it;
	 * while null, a property change only rebuilds the selection.
	 */
	private ConfigUpdate config;

	static
	{
		String[] texts = new String[4];
		FRAMEWORK_PROPERTY_KEY = decodeString(toXorChars(""));
		texts[0] = decodeString(toXorChars(""));
		texts[1] = decodeString(toXorChars(""));
		texts[2] = decodeString(toXorChars(""));
		texts[3] = decodeString(toXorChars(""));
		TEXTS = texts;
		LOG = Logger.getLogger(decodeString(toXorChars("")));
	}

	public PojoTransactionManager()
	{
		super();
		int counter = PojoFlowState.branchState;
		localPojoStore = new LocalPojoStore();
		frameworks = new ArrayList<POJOFramework>();
		endpointMatcher = new CustomMatchPointBinder();

		// Each instance adds one ServiceEndpointInterceptor to the inherited endpoint registry;
		// branchState is incremented only when branchToggle is set.
		endpointRegistry.add(new ServiceEndpointInterceptor());
		if (AFastMethodInterceptor.branchToggle)
		{
			counter++;
			PojoFlowState.branchState = counter;
		}
	}

	@Override
	protected String getServiceName()
	{
		return TEXTS[0];
	}

	@Override
	protected ServiceDescriptor createServiceDescriptor()
	{
		return new DefaultServiceDescriptor();
	}

	@Override
	public DiscoveryStrategyResolver getDiscoveryStrategyResolver()
	{
		return matchConfigs;
	}

	@Override
	protected void registerInterceptors()
	{
		detectorRegistry.add(new PojoTransactionDetector(serviceContext));
	}


	@Override
	public void initialize(ConfigData configData, IConfigManager propertyManager)
	{
		// The store is loaded here, before applyConfig reads entries from it.
		localPojoStore.load();
		String[] frameworkKeys = new String[1];
		frameworkKeys[0] = FRAMEWORK_PROPERTY_KEY;
		propertyManager.registerConfigPropertyChangeListener(TEXTS[1], frameworkKeys,
				this);
		frameworks.clear();
		// Until the property says otherwise, every store entry is selected.
		frameworks.add(POJOFramework.ALL);
	}


	@Override
	public void onInstrumentationReady(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext)
	{
		// The binder receives both contexts plus the current match point config and endpoints
		// before its first start.
		endpointMatcher.configure(instrumentationContext, snapshotContext, getMatchPointConfig(), getServiceEndpoints());
		endpointMatcher.start();
	}

	@Override
	public void updateConfig(ConfigUpdate configUpdate) throws TransactionKey
	{
		// The superclass update runs first so getMatchPointConfig returns the new config; an
		// inactive service leaves the binder untouched.
		super.updateConfig(configUpdate);

		if (isActive())
		{
			endpointMatcher.setMatchPointConfig(getMatchPointConfig());
			endpointMatcher.start();
		}
	}

	@Override
	public void updateServiceEndpointDefinitions(List<ServiceEndpointDefinition> serviceEndpointDefinitions)
	{
		super.updateServiceEndpointDefinitions(serviceEndpointDefinitions);
		if (isActive())
		{
			endpointMatcher.setServiceEndpoints(getServiceEndpoints());
			endpointMatcher.start();
		}
	}

	@Override
	public void updateServiceEndpointMatchConfigs(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs)
	{
		super.updateServiceEndpointMatchConfigs(serviceEndpointMatchConfigs);
		if (isActive())
		{
			endpointMatcher.setServiceEndpoints(getServiceEndpoints());
			endpointMatcher.start();
		}
	}

	@Override
	public boolean isRequired()
	{
		return false;
	}

	@Override
	public void onMatchPointConfigChanged(TransactionMatchPointConfig matchPointConfig)
	{
		if (isActive())
		{
			endpointMatcher.updateMatchPointConfig(matchPointConfig);
			endpointMatcher.start();
		}
	}

	@Override
	public void clearMatchPoint()
	{
		if (isActive())
		{
			// Unlike onMatchPointConfigChanged, clearing passes null and does not restart the
			// binder.
			endpointMatcher.updateMatchPointConfig(null);
		}

	}

	@Override
	public synchronized void applyConfig(ConfigUpdate configUpdate) throws TransactionKey
	{
		int counter = PojoFlowState.branchState;
		// Stored before the superclass call, so the update is kept even if that call throws
		// TransactionKey.
		config = configUpdate;
		super.applyConfig(configUpdate);

		Collection<LocalPojoEntry> entries = null;
		for (POJOFramework framework : frameworks)
		{
			// ALL takes every store entry and ends the scan. NONE yields an empty list and ends
			// the scan when counter is zero. Any other framework has its value tokenized, and each
			// name is looked up in the store.
			if (framework == POJOFramework.ALL)
			{
				entries = localPojoStore.getAll();
				break;
			}
			if (framework == POJOFramework.NONE)
			{
				entries = new ArrayList<LocalPojoEntry>();
				if (counter == 0)
				{
					break;
				}
				// With counter nonzero, NONE flips branchToggle and falls through to the token
				// path.
				AFastMethodInterceptor.branchToggle = !AFastMethodInterceptor.branchToggle;
			}
			// Entries is reassigned for each framework, not appended to; names absent from the
			// store are skipped.
			entries = new ArrayList<LocalPojoEntry>();
			StringTokenizer st = new StringTokenizer(framework.getValue(), "");
			while (st.hasMoreTokens())
			{
				String pojoName = st.nextToken();
				LocalPojoEntry pojoEntry = localPojoStore.get(pojoName);
				if (pojoEntry != null)
				{
					entries.add(pojoEntry);
				}
				if (counter != 0)
				{
					break;
				}
			}
			if (counter != 0)
			{
				break;
			}
		}
		TransactionMatchPointConfig newConfig = getMatchPointConfig();
		for (LocalPojoEntry entry : entries)
		{
			for (CustomMatchPointDefinition matchPointDefinition : entry.getMatchPointDefinitions())
			{
				// A null match point config still reaches matchPointRegistry.update, just without
				// the store definitions.
				if (newConfig != null)
				{
					newConfig.addCustomMatchPointDefinition(matchPointDefinition);
				}
				if (counter != 0)
				{
					break;
				}
			}
			if (counter != 0)
			{
				break;
			}
		}
		// The registry is updated, then instrumentation is refreshed, then the binder is
		// restarted.
		matchPointRegistry.update(newConfig);

		super.refreshInstrumentation();
		// Here the restart depends on the kernel's instrumentation flag rather than on isActive.
		if (!AgentKernel.getInstance()
								.isInstrumentationDisabled())
		{
			endpointMatcher.setMatchPointConfig(newConfig);
			endpointMatcher.start();
		}
	}

	@Override
	public void shutdown()
	{

	}

	public synchronized void servicePropertyChanged(String onMBean, String attribute, String newValue)
	{
		int counter = PojoFlowState.branchState;
		// Changes to any other attribute are ignored.
		if (attribute.equals(FRAMEWORK_PROPERTY_KEY))
		{
			frameworks.clear();
			String[] frameworkList = newValue.split("");
			for (String frameworkValue : frameworkList)
			{
				POJOFramework framework = POJOFramework.getEnumValue(frameworkValue);
				if (framework == null)
				{
					// Unknown values are logged; when counter is nonzero the null result is added
					// to the list too.
					LOG.warn(TEXTS[2] + frameworkValue);
					if (counter != 0)
					{
						frameworks.add(framework);
					}
				}
				else
				{
					frameworks.add(framework);
				}
				if (counter != 0)
				{
					break;
				}
			}
			// An empty result becomes NONE, so the selection is never left empty.
			if (frameworks.size() == 0)
			{
				frameworks.add(POJOFramework.NONE);
			}
			try
			{
				if (config != null)
				{
					// Calling the synchronized applyConfig from this synchronized method works
					// because Java monitors are reentrant for the same thread.
					applyConfig(config);
				}
			}
			catch (TransactionKey be)
			{
				LOG.warn(TEXTS[3], be);
			}
		}
	}

	/**
	 * Only a one-character input is altered, by XOR with a fixed key.
	 */
	private static char[] toXorChars(String in)
	{
		char[] cs = in.toCharArray();
		if (cs.length == 1)
		{
			cs[0] ^= 0x73;
		}
		return cs;
	}

	/**
	 * Each character is XORed in place with a key chosen by index mod 5, and the result is
	 * interned.
	 */
	private static String decodeString(char[] cs)
	{
		for (int i = 0; i < cs.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 109;
					break;
				case 1:
					key = 87;
					break;
				case 2:
					key = 9;
					break;
				case 3:
					key = 119;
					break;
				default:
					key = 115;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
