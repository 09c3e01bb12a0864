/*
 * Creates the exit-call cache as a ConcurrentStringMap of string arrays, sized by the agent
 * context. A CacheListener wrapping that map is registered with the context, and the map is then
 * published through getCache.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.util.javaspecific.CacheMap;

public class ExitCallCache {
	private final CacheMap<String, String[]> cache;

	public ExitCallCache(AgentContext agentContext) {
		int cacheSize = agentContext.getCacheSize();
		// The two decoded strings are built in the static block at the end of the class. That
		// block runs at class initialization, before any constructor.
		ConcurrentStringMap<String, String[]> cacheMap = new ConcurrentStringMap<String, String[]>(cacheSize, decryptedStrings[0], decryptedStrings[1], agentContext);
		CacheListener cacheListener = new CacheListener(cacheMap);
		// Registration happens in the constructor, so each new ExitCallCache adds another listener
		// to the context.
		agentContext.registerListener(cacheListener);
		this.cache = cacheMap;
	}

	public CacheMap<String, String[]> getCache() {
		return this.cache;
	}

	private static final String[] decryptedStrings;
	static {
		String[] strings = new String[2];
		char[] chars = "".toCharArray();
		int bufLen = chars.length;
		for (int idx = 0; bufLen > idx; ++idx) {
			int xorMask;
			chars[idx] = (char)(chars[idx] ^ (xorMask = (idx % 5 == 0 ? 126 : (idx % 5 == 1 ? 89 : (idx % 5 == 2 ? 119 : (idx % 5 == 3 ? 7 : 96))))));
		}
		String string = new String(chars).intern();
		strings[0] = string;
		char[] chars2 = "".toCharArray();
		bufLen = chars2.length;
		for (int idx = 0; bufLen > idx; ++idx) {
			int xorMask;
			chars2[idx] = (char)(chars2[idx] ^ (xorMask = (idx % 5 == 0 ? 126 : (idx % 5 == 1 ? 89 : (idx % 5 == 2 ? 119 : (idx % 5 == 3 ? 7 : 96))))));
		}
		string = new String(chars2).intern();
		strings[1] = string;
		decryptedStrings = strings;
	}
}
