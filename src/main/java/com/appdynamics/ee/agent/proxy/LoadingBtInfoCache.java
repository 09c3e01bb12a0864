/*
 * ExpiringCache subclass whose load fills a miss by calling BtInfoCache.acquireContext for the key
 * and logging a warning that includes the key. On a miss, acquireContext creates and stores a new
 * context but returns null, so load returns null for that key while the cache now holds the new
 * context.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.util.collections.ExpiringCache;
import com.fenvetra.ee.util.spi.Scheduler;

class LoadingBtInfoCache<K, V> extends ExpiringCache<K, V>
{
	private static final String messagePrefix;

	static {
		// Decodes the XOR-masked message prefix.
		char[] chars = ""
		        .toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 115;
					break;
				case 1:
					key = 70;
					break;
				case 2:
					key = 52;
					break;
				case 3:
					key = 11;
					break;
				default:
					key = 45;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		messagePrefix = new String(chars).intern();
	}

	public LoadingBtInfoCache(Scheduler schedulerService, long timeOutMillis, long timeBucketSizeMillis) {
		super(schedulerService, timeOutMillis, timeBucketSizeMillis);
	}

	@Override
	public V load(K key)
	{
		// The key must be a ComponentId; any other key type throws ClassCastException here.
		BtInfoContext ctx = BtInfoCache.acquireContext((ComponentId)key);
		BtInfoCache.logger.warn(messagePrefix + key);

		// An unchecked cast, which holds only because this cache is created with BtInfoContext
		// values.
		return (V) ctx;
	}
}
