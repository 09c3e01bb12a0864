/*
 * Maps JDBC URLs to JDBCProvider values and reads connection URLs, with caches kept in shared
 * static maps. providerForUrl matches a lowercased URL against a prefix table and memoizes the
 * result, using OTHER when nothing matches. getUrlFromConnection reads the URL reflectively from
 * the proxied connection. It reuses a Method cached per proxied class or asks findUrlMethod to
 * search for one, which isMethodUsable checks with a test call. Any failure removes the provider
 * from providerVendors, so this class does not try that provider again. resolveUrl prefers a URL
 * cached through DebugFlags, falls back to connection metadata, and counts both outcomes for the
 * JdbcStatsLogger task scheduled in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Only static members, so the caches and counters are shared by every caller in the class loader.
 */
public class JdbcProviderDetector
{
	private static final Logger log;
	/**
	 * Written only in the static block and then only read. Because providerForUrl lowercases the
	 * URL side alone, a key containing uppercase letters can never match.
	 */
	private static Map<String, JDBCProvider> providerByPrefix;
	/**
	 * The providers that getUrlFromConnection may still look up reflectively. Only presence is
	 * checked (containsKey) and entries are only ever removed after the static block, so each
	 * failure is permanent for that provider.
	 */
	private static ConcurrentMap<JDBCProvider, Object> providerVendors;
	private static Object lock;
	/**
	 * Incremented by resolveUrl, read and reset to zero by JdbcStatsLogger.
	 */
	private static volatile int hitCount;
	private static volatile int fallbackCount;
	/**
	 * Keyed by the class of the proxied connection, not of the outer connection, and configured
	 * with weak reference types for both keys and values.
	 */
	private static Map<Class, Method> methodCache;
	/**
	 * Also stores OTHER results, so a URL that matches no prefix is not scanned again on later
	 * calls.
	 */
	protected static Map<String, JDBCProvider> providerCache;
	/**
	 * Entries are addressed by position; indices 16, 17 and 18 are also passed as method names to
	 * findDeclaredMethod, so reordering the array changes which method is looked up.
	 */
	private static final String[] strings = { xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
	
	static
	{
		log = Logger.getLogger(xorDecode(toXorChars("")));
        JdbcProviderDetector.providerByPrefix = new HashMap<String, JDBCProvider>(32);
        JdbcProviderDetector.providerVendors = new ConcurrentHashMap<JDBCProvider, Object>(8);
        JdbcProviderDetector.lock = new Object();
        JdbcProviderDetector.methodCache = new Cache<Class, Method>(32, ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.WEAK);
        JdbcProviderDetector.providerCache = new ConcurrentHashMap<String, JDBCProvider>(32);
        // Each value equals the method name that findUrlMethod uses for that provider's switch
        // branch: 17 for the first group, 16 for the two SQL Server variants, 18 for DB2.
        JdbcProviderDetector.providerVendors.put(JDBCProvider.ORACLE, JdbcProviderDetector.strings[17]);
        JdbcProviderDetector.providerVendors.put(JDBCProvider.MYSQL, JdbcProviderDetector.strings[17]);
        JdbcProviderDetector.providerVendors.put(JDBCProvider.POSTGRES, JdbcProviderDetector.strings[17]);
        JdbcProviderDetector.providerVendors.put(JDBCProvider.JTDS_SQL_SERVER, JdbcProviderDetector.strings[17]);
        JdbcProviderDetector.providerVendors.put(JDBCProvider.SQL_SERVER, JdbcProviderDetector.strings[16]);
        JdbcProviderDetector.providerVendors.put(JDBCProvider.JNET_SQL_SERVER, JdbcProviderDetector.strings[16]);
        JdbcProviderDetector.providerVendors.put(JDBCProvider.DB2, JdbcProviderDetector.strings[18]);
        JdbcProviderDetector.providerByPrefix.put(xorDecode(toXorChars("")), JDBCProvider.ORACLE);
        JdbcProviderDetector.providerByPrefix.put(xorDecode(toXorChars("")), JDBCProvider.MYSQL);
        JdbcProviderDetector.providerByPrefix.put(xorDecode(toXorChars("")), JDBCProvider.DB2);
        JdbcProviderDetector.providerByPrefix.put(xorDecode(toXorChars("")), JDBCProvider.DERBY);
        JdbcProviderDetector.providerByPrefix.put(xorDecode(toXorChars("")), JDBCProvider.SQL_SERVER);
        JdbcProviderDetector.providerByPrefix.put(xorDecode(toXorChars("")), JDBCProvider.SYBASE);
        JdbcProviderDetector.providerByPrefix.put(xorDecode(toXorChars("")), JDBCProvider.POINTBASE);
        JdbcProviderDetector.providerByPrefix.put(xorDecode(toXorChars("")), JDBCProvider.POSTGRES);
        JdbcProviderDetector.providerByPrefix.put(xorDecode(toXorChars("")), JDBCProvider.JNET_SQL_SERVER);
        JdbcProviderDetector.providerByPrefix.put(xorDecode(toXorChars("")), JDBCProvider.JTDS_SQL_SERVER);
        JdbcProviderDetector.providerByPrefix.put(xorDecode(toXorChars("")), JDBCProvider.ADVANTAGE);
        JdbcProviderDetector.providerByPrefix.put(xorDecode(toXorChars("")), JDBCProvider.INFORMIX);
        // Scheduling happens once, at class initialization, so the stats task starts when this
        // class is first used.
        AgentConfiguration.getScheduler().schedulePeriodically(new JdbcStatsLogger(), 60L, 1800L, AgentTimeUnit.SECONDS);
	}
	
    /**
     * Takes one of three paths: invoke the Method cached for the proxied class; otherwise, if the
     * provider is still eligible, search for one, invoke it and cache it; otherwise return null.
     * Every failure yields null rather than an exception.
     */
    protected static String getUrlFromConnection(final JdbcConnectionInfo connectionInfo) {
        String url = null;
        Method urlMethod = JdbcProviderDetector.methodCache.get(connectionInfo.proxiedConnection.getClass());
        if (urlMethod != null) {
            try {
                url = (String)urlMethod.invoke(connectionInfo.proxiedConnection);
            }
            catch (Throwable ex) {
                JdbcProviderDetector.log.error(JdbcProviderDetector.strings[4] + urlMethod + JdbcProviderDetector.strings[5] + connectionInfo.proxiedConnection.getClass() + JdbcProviderDetector.strings[3], ex);
                // Both the cached method and the provider's eligibility are dropped, so later
                // connections of this provider skip the search and get null; nothing in this class
                // re-adds them.
                JdbcProviderDetector.methodCache.remove(connectionInfo.proxiedConnection.getClass());
                JdbcProviderDetector.providerVendors.remove(connectionInfo.getProvider());
            }
        }
        else if (JdbcProviderDetector.providerVendors.containsKey(connectionInfo.getProvider())) {
            try {
                final Method newMethod = findUrlMethod(connectionInfo);
                if (newMethod != null) {
                    if (JdbcProviderDetector.log.isDebugEnabled()) {
                        JdbcProviderDetector.log.debug(JdbcProviderDetector.strings[12] + connectionInfo.getProvider() + JdbcProviderDetector.strings[11] + connectionInfo.connection.getClass() + JdbcProviderDetector.strings[6] + connectionInfo.proxiedConnection.getClass() + JdbcProviderDetector.strings[8] + newMethod);
                    }
                    // The method is cached only after this call succeeds; if it throws, the catch
                    // below removes the provider and nothing is cached.
                    url = (String)newMethod.invoke(connectionInfo.proxiedConnection);
                    JdbcProviderDetector.methodCache.put(connectionInfo.proxiedConnection.getClass(), newMethod);
                }
                else {
                    // With no usable method found, removing the provider stops the same search
                    // from repeating for every connection.
                    JdbcProviderDetector.providerVendors.remove(connectionInfo.getProvider());
                    JdbcProviderDetector.log.info(JdbcProviderDetector.strings[10] + connectionInfo.getProvider() + JdbcProviderDetector.strings[11] + connectionInfo.connection.getClass() + JdbcProviderDetector.strings[14] + connectionInfo.proxiedConnection.getClass().getName() + JdbcProviderDetector.strings[9]);
                }
            }
            catch (Throwable t) {
                JdbcProviderDetector.log.error(JdbcProviderDetector.strings[7] + connectionInfo.getProvider() + JdbcProviderDetector.strings[11] + connectionInfo.connection.getClass() + JdbcProviderDetector.strings[13] + connectionInfo.proxiedConnection.getClass() + JdbcProviderDetector.strings[9], t);
                JdbcProviderDetector.providerVendors.remove(connectionInfo.getProvider());
            }
        }
        return url;
    }
    
    /**
     * A null url throws NullPointerException from ConcurrentHashMap.get.
     */
    public static JDBCProvider providerForUrl(final String url) {
        JDBCProvider provider = JdbcProviderDetector.providerCache.get(url);
        if (provider == null) {
        	String trimmedUrl = url;
        	Iterator<String> itr = JdbcProviderDetector.providerByPrefix.keySet().iterator();
        	// Without debugFlag every prefix is visited and the last match in HashMap iteration
        	// order wins; each match is logged at info and cached. With debugFlag set, the loop
        	// stops after the first key whether or not it matched.
        	while (itr.hasNext()) {
        		String key = itr.next();
        		// The URL is lowercased on every iteration; the stored prefixes are used exactly
        		// as they are.
        		if (trimmedUrl.toLowerCase().startsWith(key)) {
                    provider = JdbcProviderDetector.providerByPrefix.get(key);
                    JdbcProviderDetector.log.info(JdbcProviderDetector.strings[23] + trimmedUrl + JdbcProviderDetector.strings[22] + provider);
                    JdbcProviderDetector.providerCache.put(trimmedUrl, provider);
                }
        		if (JdbcConnectionExitPoint.debugFlag) {
					break;
				}
        	}
            if (provider == null) {
            	provider = JDBCProvider.OTHER;
            }
            // Overwrites any value put inside the loop with the final choice, so the cache always
            // holds the provider that is returned.
            JdbcProviderDetector.providerCache.put(trimmedUrl, provider);
            if (JdbcProviderDetector.log.isDebugEnabled()) {
                JdbcProviderDetector.log.debug(JdbcProviderDetector.strings[23] + trimmedUrl + JdbcProviderDetector.strings[22] + provider.name());
            }
        }
        return provider;
    }
    
    /**
     * Chooses a method name by provider group and tries it on each class name the provider lists,
     * returning the first one that isMethodUsable accepts. DB2 uses one fixed class name, and its
     * ReflectionException2 propagates to the caller instead of being caught. Providers outside
     * these groups get null.
     */
    static Method findUrlMethod(final JdbcConnectionInfo connectionInfo) throws ReflectionException2, NoSuchMethodException
    {
        Method m = null;
        switch (connectionInfo.getProvider()) {
            case ORACLE:
            case MYSQL:
            case POSTGRES:
            case JTDS_SQL_SERVER: {
                for (String methodClassName : connectionInfo.getProvider().getConnectionClassName()) {
                    try {
                        m = ReflectionHelper.findDeclaredMethod(methodClassName, JdbcProviderDetector.strings[17], connectionInfo.proxiedConnection);
                        if (isMethodUsable(connectionInfo, m) && !JdbcConnectionExitPoint.debugFlag) {
                            break;
                        }
                        // Clearing the unusable candidate means that if the last class fails, null
                        // is returned rather than a method that threw.
                        m = null;
                    }
                    catch (ReflectionException2 e) {
                        // A lookup failure only moves on to the next class name; it is logged at
                        // debug only when the exception is not flagged silent.
                        if (!e.isSilent()) {
                            JdbcProviderDetector.log.debug(JdbcProviderDetector.strings[20] + connectionInfo.getProvider() + JdbcProviderDetector.strings[21] + m + JdbcProviderDetector.strings[14] + connectionInfo.proxiedConnection.getClass().getName() + JdbcProviderDetector.strings[19] + e.getMessage());
                        }
                    }
                    if (JdbcConnectionExitPoint.debugFlag) {
                        break;
                    }
                }
                break;
            }
            case SQL_SERVER:
            case JNET_SQL_SERVER: {
                for (String methodClassName : connectionInfo.getProvider().getConnectionClassName()) {
                    try {
                        m = ReflectionHelper.findDeclaredMethod(methodClassName, JdbcProviderDetector.strings[16], connectionInfo.proxiedConnection);
                        if (isMethodUsable(connectionInfo, m) && !JdbcConnectionExitPoint.debugFlag) {
                            break;
                        }
                        m = null;
                    }
                    catch (ReflectionException2 e) {
                        if (!e.isSilent()) {
                            JdbcProviderDetector.log.debug(JdbcProviderDetector.strings[20] + connectionInfo.getProvider() + JdbcProviderDetector.strings[21] + JdbcProviderDetector.strings[16] + JdbcProviderDetector.strings[14] + connectionInfo.proxiedConnection.getClass().getName() + JdbcProviderDetector.strings[19] + e.getMessage());
                        }
                    }
                    if (JdbcConnectionExitPoint.debugFlag) {
                        break;
                    }
                }
                break;
            }
            // The outcome is the same with or without the inner break: a usable method is
            // returned, an unusable one becomes null.
            case DB2: {
                m = ReflectionHelper.findDeclaredMethod(JdbcProviderDetector.strings[15], JdbcProviderDetector.strings[18], connectionInfo.proxiedConnection);
                if (!isMethodUsable(connectionInfo, m)) {
                    m = null;
                    break;
                }
                break;
            }
            default:
                break;
        }
        return m;
    }
    
    /**
     * Test-invokes the method with no arguments and discards the result. Any Exception, including
     * InvocationTargetException wrapping a driver failure, means unusable; Errors are not caught
     * and propagate.
     */
    static boolean isMethodUsable(final JdbcConnectionInfo connectionInfo, final Method m) {
        try {
            m.invoke(connectionInfo.proxiedConnection, new Object[0]);
        }
        catch (Exception e) {
            JdbcProviderDetector.log.info(JdbcProviderDetector.strings[25] + connectionInfo.getProvider() + JdbcProviderDetector.strings[27] + m + JdbcProviderDetector.strings[26] + connectionInfo.proxiedConnection.getClass().getName() + JdbcProviderDetector.strings[24] + e.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * If a cached URL exists it is returned and counted as a hit. Otherwise the metadata URL is
     * cached, counted as a fallback and returned. If metadata gives null, the vendor string is
     * cached and provider.name() is returned; the next call for the same conn then finds that
     * vendor string in the cache and returns it as a hit. SQLException from getMetaData
     * propagates.
     */
    static String resolveUrl(final Connection conn, final JDBCProvider provider, final JdbcConnectionInfo connectionInfo) throws SQLException {
        String url = DebugFlags.getCachedUrl(conn);
        if (url == null) {
            url = connectionInfo.getMetaData().getURL();
            if (url == null) {
                DebugFlags.cacheUrl(conn, provider.getVendor());
                return provider.name();
            }
            DebugFlags.cacheUrl(conn, url);
            if (JdbcProviderDetector.log.isDebugEnabled()) {
                JdbcProviderDetector.log.debug(JdbcProviderDetector.strings[1] + conn.getClass() + JdbcProviderDetector.strings[0] + url + JdbcProviderDetector.strings[2]);
                if (JdbcConnectionExitPoint.debugFlag) {
                    DebugFlags.cacheUrl(conn, provider.getVendor());
                    return provider.name();
                }
            }
            ++JdbcProviderDetector.fallbackCount;
            if (!JdbcConnectionExitPoint.debugFlag) {
                return url;
            }
        }
        ++JdbcProviderDetector.hitCount;
        return url;
    }
    
    static int getHitCount() {
        return JdbcProviderDetector.hitCount;
    }
    
    static int getFallbackCount() {
        return JdbcProviderDetector.fallbackCount;
    }
    
    static Logger getLog() {
        return JdbcProviderDetector.log;
    }
    
    /**
     * Returns the value just assigned, so callers can chain it.
     */
    static int setHitCount(final int hitCount) {
        return JdbcProviderDetector.hitCount = hitCount;
    }
    
    static int setFallbackCount(final int fallbackCount) {
        return JdbcProviderDetector.fallbackCount = fallbackCount;
    }
    
    /**
     * Only a one-character input is XORed here, with 0x2D, before xorDecode runs; longer inputs
     * pass through unchanged.
     */
    private static char[] toXorChars(final String s) {
        final char[] magic = s.toCharArray();
        if (magic.length == 1) {
        	magic[0] ^= 0x2D;
        }
        return magic;
    }
    
    // XOR-decodes an encoded string constant with a five-value rolling key.
    private static String xorDecode(final char[] magic) {
        // Works in place on the array passed in. The key cycles by index mod 5 through 90, 120, 1,
        // 19 and 45; for example, index 6 uses 120 because 6 % 5 = 1.
        char[] block = magic;
        for (int start = 0, end = (block = block).length; start < end; ++start) {
            final char[] array = block;
            final int n = start;
            final char c = array[n];
            int char4;
            switch (start % 5) {
                case 0: {
                    char4 = 90;
                    break;
                }
                case 1: {
                    char4 = 120;
                    break;
                }
                case 2: {
                    char4 = 1;
                    break;
                }
                case 3: {
                    char4 = 19;
                    break;
                }
                default: {
                    char4 = 45;
                    break;
                }
            }
            array[n] = (char)(c ^ char4);
        }
        return new String(block).intern();
    }
}
