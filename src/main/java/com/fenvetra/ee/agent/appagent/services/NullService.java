/*
 * Service whose lifecycle, configuration and property-change callbacks all do nothing. Only
 * getName returns a value, and that value is computed once in the static initializer from an
 * XOR-decoded literal.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.DynamicServiceHook;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

public class NullService implements ServicePropertyListener, DynamicServiceHook {
	public static boolean initialized = false;
	private final static String serviceName;

	public NullService() {}

	public void servicePropertyChanged(String propertyName, String oldValue, String newValue) {}

	public String getName() {
		return serviceName;
	}
	
	public void setServiceContext(ServiceContext context) {}

	public void configure(ConfigData config) throws AgentConfigException {}

	public void start() throws AgentStartException {}

	public void allServicesStarted() {}

	public void stop() throws AgentStopException {}

	public void hotDisable() {}

	public void hotEnable() {}

	static {
		// Runs at class initialization, so serviceName is set before any instance can call
		// getName.
		serviceName = new String(decodeXor("".toCharArray())).intern();
	}

	/**
	 * Changes the given array in place, XORing each char with a key picked by its index mod 5, and
	 * returns that same array.
	 */
	private static char[] decodeXor(char[] charName) {
		char [] charBuf = charName;
		for (int i = 0; i < charBuf.length; ++i) {
			charBuf[i] = (char)(charBuf[i] ^ ((i % 5 == 0) ? 51 : (i % 5 == 1) ? 101 : (i % 5 == 2) ? 59 : (i % 5 == 3) ? 24 : 22));
		}
		return charBuf;
	}
}
