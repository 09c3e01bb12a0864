package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class Entry{

	private AsyncConfigStore configStore;
	
	private volatile InstrumentationContext context;

	private ConcurrentMap<Long, BusinessTransaction2> configCache = new ConcurrentStringMap<Long, BusinessTransaction2>(2500, BoundsPolicy.WARN_IF_BOUND_EXCEEDED , messages[1], messages[0]);

	public static int debugFlags;

	private static final String[] messages;
	
	static {
		String[] s = new String[2];
		s[0] = s1_did("");
		s[1] = s1_did("");
		messages = s;
	}
	
	/**
	 * Creates the config store, keeps the instrumentation context and loads the
	 * async transaction configs that are currently known.
	 * @param config Agent config data
	 * @param configManager Agent Config object
	 * @param context Instrumentation context to get the instrumented methods
	 */
	public void initialize(ConfigData config, IConfigManager configManager, InstrumentationContext context)
    {
		int flags = debugFlags;
		
		this.configStore = new AsyncConfigStore();
		this.context = context;
		AgentContext agentContext = TransactionMonitorHolder.getTransactionMonitor();
		AsyncTransactionConfigs configs = agentContext.getAsyncConfigs();
        if(configs != null) {
        	this.loadConfigs(configs);
        }
        if (flags != 0) {
        	AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
        }
    }
	
	public void configure(ConfigData config, IConfigManager configManager, InstrumentationContext context) {
		initialize(config, configManager, context);
	}

	public void release() {
		if (context != null) {
			this.configStore.update(null, context);
			context = null;
		}
	}
	
	/**
	 * Returns the async transaction config with the given id.
	 * @param id config id
	 * @return the config, or null
	 */
	public AsyncTransactionConfig getConfig(long id)
	{
		return configStore.getConfig(id);
	}
	
	/**
	 * Returns the async transaction configs of the business transaction with the given id.
	 * @param btId business transaction id
	 * @return the configs, or null if the transaction has none
	 */
	public Set<AsyncTransactionConfig> getConfigsForTransaction(long btId)
	{
		int flags = debugFlags;

		Set<AsyncTransactionConfig> configSet = null;
		BusinessTransaction2 originBT = findEntry(btId);
		if(originBT != null)
		{
			long[] configIds = originBT.getConfigIds();
			if(configIds != null && configIds.length > 0)
			{
				configSet = new HashSet<AsyncTransactionConfig>(configIds.length);
				for(long configId : configIds)
				{
					AsyncTransactionConfig async = getConfig(configId);
					if(async != null){
						configSet.add(async);	
					}
					if(flags != 0)
						break;
				}
			}
		}
		return configSet;
	}

	private BusinessTransaction2 findEntry(long btId)
	{
		int flags = debugFlags;

		BusinessTransaction2 bt  = null;
		BTContextRegistry registry = TransactionMonitorHolder.getTransactionMonitor().getBtContextRegistry();
		if (registry!=null) {
			
			bt = registry.lookup(btId);
			if(bt == null)
			{
				bt = configCache.get(btId);
				if(bt==null)
				{
					for(BusinessTransaction2 b: registry.getAll())
					{
						if(b.getId() == btId)
						{
							bt = b;
							BusinessTransaction2 bt2  = configCache .putIfAbsent(btId, bt);
							if (bt2!=null)
								bt = bt2;
							break;
						}
						if(flags != 0)
							break;
					}
				}	
			}
		}
		return bt;
	}
	
	/**
	 * Returns the async transaction configs of the business transaction with the given id, by name
	 * with their ids.
	 * @param btId business transaction id
	 * @return the names and ids, empty if the transaction has none
	 */
	public Map<String, String> getBusinessData(long btId)
	{
		Map<String, String> data = new HashMap<String, String>();
		Set<AsyncTransactionConfig> configSet = getConfigsForTransaction(btId);
		if (configSet != null) {
			for (AsyncTransactionConfig config : configSet) {
				data.put(config.getName(), String.valueOf(config.getId()));
			}
		}
		return data;
	}

	public boolean hasConfigs(TransactionContext2 ctx) {
		boolean flag = false;
		if(ctx != null) {
			Set<AsyncTransactionConfig> configSet = getConfigsForTransaction(ctx.getConfigContext().getId());
			flag = (configSet != null && configSet.size() > 0);
		}
		return flag;
	}
	
	public boolean shouldRecord(TransactionContext2 ctx) {
		return hasConfigs(ctx);
	}

	public void loadConfigs(AsyncTransactionConfigs configs) {
		Collection<AsyncTransactionConfig> configSet = configs.getAsyncTransactionConfigs();
		configStore.update(configSet, context);
	}
	
	/**
	 * Decodes a masked string constant.
	 */
	private static String s1_did(String str) {
		char[] temp = str.toCharArray();
		int key;
		for (int i = 0, l = temp.length; i < l; i++) {
			switch(i%5) {
			case 0: key = 119; break;
			case 1: key = 10; break;
			case 2: key = 24; break;
			case 3: key = 10; break;
			default: key = 118;
			}
			temp[i] ^= key;
		}
		return new String(temp).intern();
	}

}
