/*
 * Supplies the transaction monitor base class with its parts: a fixed service name decoded once
 * when the class loads, a new default entry point detector each time one is requested, and one
 * discovery strategy resolver created per instance. It registers a single TransactionHandler,
 * built from the base class's service context, into the base class's handler registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.DefaultEntryPointDetector;
import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;

public class TransactionMonitorService8 extends AbstractTransactionMonitor2 {

    /**
     * Created in the constructor and returned unchanged by getDiscoveryStrategyResolver, so
     * callers share one resolver per monitor.
     */
    private DefaultDiscoveryStrategyResolver config;

    private static final String serviceName = initServiceName();

    /**
     * Runs once during static initialisation; each char is XORed by its position modulo 5 and the
     * result is interned.
     */
    private static String initServiceName(){
    	char[] chars = "".toCharArray();
		int length = chars.length;
		for (int i = 0; i < (length = chars.length); i++)
			chars[i] ^= (i % 5) != 0 ? (i % 5) != 1 ? (i % 5) != 2 ? ((i % 5) != 3 ? 105 : 25) : 127 : 109 : 81;
		return new String(chars).intern();
    }
    
    public TransactionMonitorService8() {
    	int counter = TransactionHandler.counter;
    	config = new DefaultDiscoveryStrategyResolver();
		if (AFastMethodInterceptor.controlFlag) {
			counter++;
			TransactionHandler.counter = counter;
		}
	}

    @Override
    protected String getServiceName() {
        return serviceName;
    }

    @Override
    protected EntryPointDetector createEntryPointDetector() {
        // Each call returns a new detector; nothing is cached here.
        return new DefaultEntryPointDetector();
    }

    @Override
    public DiscoveryStrategyResolver getDiscoveryStrategyResolver() {
        return config;
    }

    @Override
    protected void registerHandlers() {
    	int counter = TransactionHandler.counter;
        // Uses handlerRegistry and serviceContext from the base class, so serviceContext must
        // already be set when this runs.
        handlerRegistry.add(new TransactionHandler(serviceContext));
        if (counter != 0){
			AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
		}
    }
}
