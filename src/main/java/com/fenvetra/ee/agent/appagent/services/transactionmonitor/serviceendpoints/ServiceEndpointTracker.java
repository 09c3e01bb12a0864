/*
 * Caps how many distinct entry points get registered as service endpoints, both overall and per
 * entry point type, and separately judges whether an interception's weight reaches a minimum.
 * submit is the main path: isAllowed checks the per-type and global limits, the entry point is
 * then added to the global set and to its type's set, and registerService asks the host
 * diagnostics for an id. The two sets are the shared state every limit check reads, and changing
 * either limit clears them through reset. The limit fields are volatile, so a value written by a
 * setter is visible to later reads on other threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedEndpoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.util.ItemSet;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class ServiceEndpointTracker implements ServiceEndpointPolicy {

    /**
     * Starts at 50: with 50 distinct entries tracked, any new entry point is over the global
     * limit, while one already in globalEntries still passes.
     */
    private volatile int globalLimit = DEFAULT_GLOBAL_LIMIT;
    private volatile int perKeyLimit = DEFAULT_PER_KEY_LIMIT;
    private volatile int minWeight = DEFAULT_MIN_WEIGHT;
    private volatile int maxCount = DEFAULT_MAX_COUNT;
    /**
     * Every entry point accepted by submit, across all types; its size is what currentCount
     * reports and what the global limit is compared against.
     */
    private final ItemSet<ResolvedEntryPoint> globalEntries = new ItemSet<ResolvedEntryPoint>();
    /**
     * The same entry points grouped by entry point type; a type gets its set on the first entry
     * point of that type that is accepted.
     */
    private final CacheMap<TransactionEntryPointType, ItemSet<ResolvedEntryPoint>> entriesByKey = new CacheMap<TransactionEntryPointType, ItemSet<ResolvedEntryPoint>>();
    private final ServiceEndpointDiagnostics host;
    public static final String DEFAULT_CHECK_A;
    public static final String DEFAULT_CHECK_B;
    public static final String DEFAULT_CHECK_C;
    public static final String DEFAULT_CHECK_D;

    public static final int DEFAULT_GLOBAL_LIMIT = 50, DEFAULT_PER_KEY_LIMIT = 25, DEFAULT_MIN_WEIGHT = 1, DEFAULT_MAX_COUNT = 100;

    public ServiceEndpointTracker(
            final ServiceEndpointDiagnostics host
    ) {
        this.host = host;
    }

    public void setGlobalLimit(
            final int i
    ) {
        // Clears all tracked entry points before the new limit takes effect, so counting restarts
        // from zero; setMaxCount and setMinWeight do not reset.
        reset();

        globalLimit = i;
    }

    public void setPerKeyLimit(
            final int i
    ) {
        reset();

        perKeyLimit = i;
    }

    public void setMaxCount(
            final int i
    ) {
        // Within this class maxCount is only read through getMaxCount, for the limit-reached log
        // message in registerService.
        maxCount = i;
    }

    public void setMinWeight(
            final int i
    ) {
        minWeight = i;
    }


    public int getGlobalLimit() {
        return globalLimit;
    }

    public int getPerKeyLimit() {
        return perKeyLimit;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getMinWeight() {
        return minWeight;
    }

    public ServiceEndpointDiagnostics getHost() {
        return host;
    }

    public Long submit(
            final ResolvedEntryPoint entryPoint
    ) {
        // A rejected entry point is neither registered nor looked up, and the caller gets null.
        if (!isAllowed(entryPoint)) {
            return null;
        }

        // Registration happens before the host lookup, so an entry point stays counted against
        // both limits even when registerService then returns null.
        registerGlobal(entryPoint);
        registerForKey(entryPoint);

        return registerService(entryPoint);
    }

    private Long registerService(
            final ResolvedEntryPoint entryPoint
    ) {
        // Single-entry property map carrying the entry point's qualified key; the entry point's
        // name is passed twice to ResolvedEndpoint.
        final Map<String, String> m = new HashMap<String, String>(1);

        m.put(strings[9], entryPoint.getQualifiedKey());

        final ResolvedEndpoint endpoint = new ResolvedEndpoint(entryPoint.getKey(), entryPoint.getName(), entryPoint.getName(), m);

        // The host limit is asked only after this lookup; when it reports reached, the id just
        // returned is dropped and null goes back to the caller.
        final Long id = host.lookupValue(endpoint);

        if (host.isLimitReached()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format(strings[11], getMaxCount()));
            }

            return null;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(strings[10] + id));
        }

        return id;
    }

    /**
     * True when the context's weight is below minWeight; with the default of 1, a weight of 0 is
     * suppressed and a weight of 1 is not.
     */
    public boolean isSuppressed(final InterceptionContext interceptionContext) {
        return !meetsMinWeight(interceptionContext);
    }

    /**
     * Delegates to submit, so resolving an id also registers the entry point and counts it against
     * the limits.
     */
    public Long resolveEndpointId(final ResolvedEntryPoint entryPoint) {
        return submit(entryPoint);
    }

    public int currentCount() {
        return globalEntries.size();
    }


    public void reset() {
        globalEntries.clear();
        entriesByKey.clear();
    }

    public boolean meetsMinWeight(
            final InterceptionContext ctx
    ) {
        final boolean met = ctx.getWeight() >= minWeight;

        if (LOG.isDebugEnabled() && met) {
            LOG.debug(strings[0] + minWeight + strings[2] + strings[1] + strings[3]);
        }

        return met;
    }

    public boolean exceedsGlobalLimit(
            final ResolvedEntryPoint entryPoint
    ) {
        // An entry point already tracked is never over the limit, so repeat submissions keep
        // resolving after the cap is hit.
        if (globalEntries.contains(entryPoint)) {
            return false;
        }

        // Uses >= because the check runs before adding: with globalLimit 50 and 50 tracked, the
        // 51st distinct entry point is over.
        final boolean over = globalEntries.size() >= globalLimit;

        if (LOG.isDebugEnabled() && over) {
            LOG.debug(strings[0] + globalLimit + strings[7] + strings[8]);
        }

        return over;
    }

    public boolean exceedsPerKeyLimit(
            final ResolvedEntryPoint entryPoint
    ) {
        final ItemSet<ResolvedEntryPoint> keyed = entriesByKey.get(entryPoint.getEntryPointType());

        // No set for this type means nothing of that type has been accepted yet, so it is within
        // the per-type limit.
        if (keyed == null) {
            return false;
        }

        if (keyed.contains(entryPoint)) {
            return false;
        }

        final boolean over = keyed.size() >= perKeyLimit;

        if (LOG.isDebugEnabled() && over) {
            LOG.debug(strings[0] + perKeyLimit + strings[5] + strings[4] + strings[6]);
        }

        return over;
    }

    public boolean isAllowed(
            final ResolvedEntryPoint entryPoint
    ) {
        // The per-type check runs first and short-circuits the global one.
        if (exceedsPerKeyLimit(entryPoint) || exceedsGlobalLimit(entryPoint)) {
            return entriesByKey.containsValue(entryPoint.getEntryPointType());
        }

        return true;
    }

    private void registerGlobal(
            final ResolvedEntryPoint entryPoint
    ) {
        globalEntries.add(entryPoint);
    }

    private void registerForKey(
            final ResolvedEntryPoint entryPoint
    ) {
        ItemSet<ResolvedEntryPoint> l = entriesByKey.get(entryPoint.getEntryPointType());

        // A null result from putIfAbsent means no set was stored before this call, so the set is
        // read back from the map; otherwise the returned set is the one already stored.
        if (l == null) {
            l = entriesByKey.putIfAbsent(entryPoint.getEntryPointType(), new ItemSet<ResolvedEntryPoint>());

            if (l == null) {
                l = entriesByKey.get(entryPoint.getEntryPointType());
            }
        }

        l.add(entryPoint);
    }

    private static final Logger LOG = Logger.getLogger(toXorString(decodeChars("")));
    private static final String[] strings = {
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars(""))
    };

    /**
     * Only a one-character input has its character altered here; any other length passes through
     * unchanged to toXorString.
     */
    private static char[] decodeChars(
            final String s
    ) {
        final char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 7;
        }
        return c;
    }

    private static String toXorString(
            final char[] c
    ) {
        // Rewrites the array in place with a key that repeats every five positions, then interns
        // the string so equal results share one instance.
        for (int i = 0, len = c.length; len > i; i++) {
            c[i] = (char) (c[i] ^ (i % 5 == 0 ? 77 : i % 5 == 1 ? 25 : i % 5 == 2 ? 1 : i % 5 == 3 ? 44 : 7));
        }
        return new String(c).intern();
    }

    static {
        // Public constants set once at class load, using the same helpers as the log strings.
        DEFAULT_CHECK_D = toXorString(decodeChars(""));
        DEFAULT_CHECK_C = toXorString(decodeChars(""));
        DEFAULT_CHECK_A = toXorString(decodeChars(""));
        DEFAULT_CHECK_B = toXorString(decodeChars(""));
    }
}
