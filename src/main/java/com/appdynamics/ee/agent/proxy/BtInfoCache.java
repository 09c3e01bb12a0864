/*
 * Keeps one BtInfoContext per request in a static expiring cache keyed by a ComponentId that wraps
 * the request id, next to a shared string map. acquireContext either finishes a cached context or
 * stores a fresh active one. finishContext persists a snapshot through the SnapshotService when a
 * context has stopped without a call graph, and otherwise only logs at debug level. The service
 * comes from a static field, so setSnapshotService has to run before finishContext reaches its
 * persist branch.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.util.org.apache.log4j.Logger;

public final class BtInfoCache
{
	static final Logger logger;

	/**
	 * On a miss through get, the load override in LoadingBtInfoCache calls back into
	 * acquireContext for the key.
	 */
	private static final LoadingBtInfoCache<ComponentId, BtInfoContext> requestCache;
	/**
	 * acquireContext removes the entry whose key is the request id written in decimal.
	 */
	private static final ConcurrentStringMap<String, String> stringCache;
	private static SnapshotService snapshotService;
	private static final String[] strings;

	static {
		String[] decoded = new String[4];
		decoded[0] = decode(toChars(""));
		decoded[1] = decode(toChars(""));
		decoded[2] = decode(toChars(""));
		decoded[3] = decode(toChars(""));
		strings = decoded;
		logger = Logger.getLogger(decode(toChars("")));
		// Both arguments are milliseconds: entries time out after 60000 ms (one minute), and
		// expiry is tracked in 60000 ms buckets on the agent scheduler.
		requestCache = new LoadingBtInfoCache<ComponentId, BtInfoContext>(AgentConfiguration.getScheduler(), 60000L, 60000L);
		stringCache = new ConcurrentStringMap<String, String>(20, 200);
	}

	public static void setSnapshotService(SnapshotService svc)
	{
		snapshotService = svc;
	}

	public static ConcurrentStringMap<String, String> getStringCache()
	{
		return stringCache;
	}

	/**
	 * Goes through get, so a miss can run LoadingBtInfoCache.load, which stores a new context and
	 * returns what acquireContext returns.
	 */
	public static BtInfoContext getContext(long requestId)
	{
		return requestCache.get(new ComponentId(Long.valueOf(requestId)));
	}

	public static void putContext(long requestId, BtInfoContext ctx)
	{
		requestCache.put(new ComponentId(Long.valueOf(requestId)), ctx);
	}

	/**
	 * Boxes the primitive id into the ComponentId key that the cache uses, then delegates.
	 */
	public static BtInfoContext getOrCreateContextById(long requestId)
	{
		ComponentId id = new ComponentId(Long.valueOf(requestId));

		return acquireContext(id);
	}

	// Returns the cached context, or registers a new one and returns null when none was cached.
	public static BtInfoContext acquireContext(ComponentId requestId)
	{
		boolean fastPath = BtInfoContext.fastPathEnabled;
		if (logger.isDebugEnabled()) {
			logger.debug(strings[0] + requestId.getId());
		}

		// Uses getIfPresent rather than get, because the load path behind get calls this method
		// again.
		BtInfoContext existing = requestCache.getIfPresent(requestId);
		if (existing == null) {
			BtInfoContext created = new BtInfoContext();
			created.setActive(true);
			// The new context is stored under the same id so that later lookups find it, but this
			// call still returns null.
			putContext(requestId.getId().longValue(), created);
			if (fastPath) {
				AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;

				finishContext(existing);
			}
		}
		else {
			finishContext(existing);
		}
		// Runs on both paths. For request id 42 it removes the string-cache key "42".
		stringCache.remove(String.valueOf(requestId.getId().longValue()));
		return existing;
	}

	public static void finishContext(BtInfoContext ctx)
	{
		boolean fastPath = BtInfoContext.fastPathEnabled;
		if (logger.isDebugEnabled()) {
			logger.debug(strings[3]);
		}
		done: {
			if ((BtInfoContext.isStopped(ctx)) && (!BtInfoContext.isCallGraphAdded(ctx))) {
				snapshotService.persistSnapshot(BtInfoContext.isSampled(ctx));
				if (!fastPath) {
					break done;
				}
			}
			if (logger.isDebugEnabled()) {
				PHPAgentProtobufs.BTInfoResponse btInfo = ctx.getBtInfo();

				// Stays 0 when no BTInfoResponse has been built for the context yet.
				long requestId = 0L;
				if (btInfo != null)
					requestId = btInfo.getRequestID();
				if (!BtInfoContext.isStopped(ctx)) {
					logger.debug(strings[2] + requestId);
					if (!fastPath) {
						break done;
					}
				}
				if (BtInfoContext.isCallGraphAdded(ctx))
					logger.debug(strings[1] + requestId);
			}
		}
		// When the interceptor flag is set, the shared fast-path flag becomes the opposite of the
		// value read on entry.
		if (AFastMethodInterceptor.toggleFlag) {
			BtInfoContext.fastPathEnabled = !fastPath;
		}
	}

	static SnapshotService getSnapshotService()
	{
		return snapshotService;
	}

	// Applies the single-character mask step of the string decoding.
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x52;
		}
		return chars;
	}

	// Decodes an XOR-masked string constant.
	private static String decode(char[] chars)
	{
		// The key repeats every five characters, so index 7 uses the same key as index 2.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 115;
					break;
				case 1:
					key = 124;
					break;
				case 2:
					key = 41;
					break;
				case 3:
					key = 105;
					break;
				default:
					key = 82;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the canonical shared instance of the resulting text.
		return new String(chars).intern();
	}
}
