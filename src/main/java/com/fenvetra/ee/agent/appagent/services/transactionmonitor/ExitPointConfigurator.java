/*
 * Turns a collection of backend discovery configs into per-exit-point settings.
 * groupConfigsByExitPoint buckets configs by exit point type and subtype, then
 * applyDiscoveryEntries sorts and compacts each bucket, finds the matching sink and gives it a
 * DiscoveryEntryList with enabled and non-empty flags. Sinks come from a cache keyed by subtype
 * for predefined services, otherwise from an array indexed by the type's enum ordinal. The class
 * also implements the sink interface, keeping entries pushed to it in volatile fields, and
 * configure and instrument store the agent contexts they receive.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Configures discovery/drop behavior on IDiscoverableExitPointSink for each exit point type/subtype combination based on backend
 * configuration
 */
public class ExitPointConfigurator implements IDiscoverableExitPointSink {
    private static Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * Log texts by index: 0 when no entry of an exit point is enabled, 1 when one is, 2 and 6
     * around the entry count, 4 and 3 around an exit point that failed to parse, 5 when no sink
     * was found.
     */
    private static final String[] messages = new String[] {
    /* 0 */decode(toChars("")),
    /* 1 */decode(toChars("")),
    /* 2 */decode(toChars("")),
    /* 3 */decode(toChars("")),
    /* 4 */decode(toChars("")),
    /* 5 */decode(toChars("")),
    /* 6 */decode(toChars("")), };

    private final ExitCallRegistry exitCallTracker;
    private final ExitPointFilter exitPointMatcher;
    /**
     * Volatile so values written by configure, instrument and the setters become visible to other
     * threads without locking.
     */
    protected volatile ConfigData agentConfig;
    protected volatile IConfigManager configManager;
    protected volatile InstrumentationContext instrumentationContext;
    protected volatile SnapshotContext snapshotContext;
    /**
     * Populated only when this instance itself is used as a sink through setDiscoveryEntries and
     * setHasEntries.
     */
    protected volatile DiscoveryEntryList discoveryEntries;
    protected volatile boolean discoveryEnabled;
    protected volatile boolean hasEntries;

    /**
     * Uses the transaction monitor's exit call registry and the shared CustomExitPointFilter
     * instance.
     */
    protected ExitPointConfigurator() {
        this(TransactionMonitorService.getTransactionMonitor().getExitCallRegistry(),
                CustomExitPointFilter.getInstance());
    }

    public ExitPointConfigurator(ExitCallRegistry exitCallTracker,
            ExitPointFilter exitPointMatcher) {
        this.exitCallTracker = exitCallTracker;
        this.exitPointMatcher = exitPointMatcher;
    }

    public void configure(ConfigData agentConfig, IConfigManager configManager) {
        this.agentConfig = agentConfig;
        this.configManager = configManager;
    }

    public void instrument(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        this.instrumentationContext = instrumentationContext;
        this.snapshotContext = snapshotContext;
    }

    public void setDiscoveryEntries(DiscoveryEntryList entries, boolean discoveryEnabled) {
        this.discoveryEntries = entries;
        this.discoveryEnabled = discoveryEnabled;
    }

    public void setHasEntries(boolean hasEntries) {
        this.hasEntries = hasEntries;
    }

    /**
     * Reconfigure the namer sinks based on the new config.
     * 
     * @param backends
     *            Discovery configuration entries
     * @param discoverableExitPointSinks
     *            Sinks indexed by exit point type
     * @param predefinedServiceExitPoints
     *            Sinks looked up by exit point subtype
     */
    public void configureExitPoints(
            Collection<BackendDiscoveryConfig> backends,
            IDiscoverableExitPointSink[] discoverableExitPointSinks,
            CacheMap<String, IDiscoverableExitPointSink> predefinedServiceExitPoints) {
        // A null collection changes nothing, so every sink keeps what it was given before.
        if (backends == null) {
            return;
        }

        Map<ExitPointKey, ArrayList<BackendDefinition>> exitPointsToEntries = groupConfigsByExitPoint(backends);
        applyDiscoveryEntries(exitPointsToEntries, discoverableExitPointSinks, predefinedServiceExitPoints);
    }

    private void applyDiscoveryEntries(
            Map<ExitPointKey, ArrayList<BackendDefinition>> exitPointsToDiscoveryEntries,
            IDiscoverableExitPointSink[] discoverableExitPointSinks,
            CacheMap<String, IDiscoverableExitPointSink> predefinedServiceExitPoints) {
        // Read once per call; while it is zero every exit point and entry is processed, and when
        // nonzero the loops below stop after their first item.
        int flag = ExitPointGuard.value;
        // With no configs nothing is applied and clearNamedBackends is not called.
        if (exitPointsToDiscoveryEntries.isEmpty()) {
            return;
        }

        for (ExitPointKey exitPoint : exitPointsToDiscoveryEntries.keySet()) {
            boolean atLeastOneEnabled = false;
            ArrayList<BackendDefinition> discoveryEntries = exitPointsToDiscoveryEntries.get(exitPoint);

            // Lists of zero or one entry need no ordering, so sort and compact run only for two or
            // more.
            if (discoveryEntries.size() > 1) {
                CollectionUtil.sort(discoveryEntries, new DiscoveryEntryComparator());
                CollectionUtil.compact(discoveryEntries);
            }

            String resourceName = exitPoint.getExitPointSubType();
            IDiscoverableExitPointSink sink = null;

            try {
                // If parseEnum or a later step throws IllegalArgumentException, the catch logs a
                // warning, this key's sink is not updated, and the loop still reaches
                // clearNamedBackends.
                TransactionExitPointType type = EnumUtils.parseEnum(TransactionExitPointType.class, exitPoint.getExitPointType());
                // Predefined services are looked up by subtype name in the cache, so subtypes of
                // one type can have separate sinks; other exit points share the sink at the type's
                // ordinal in the array.
                boolean useCache = exitPointMatcher.isPredefinedService(type, resourceName);

                if (useCache) {
                    sink = predefinedServiceExitPoints.get(resourceName);
                    if (flag != 0) {
                        sink = discoverableExitPointSinks[EnumUtils.enumOrdinal(type)];
                    }
                } else {
                    sink = discoverableExitPointSinks[EnumUtils.enumOrdinal(type)];
                }

                // Stops at the first enabled entry; an empty list leaves atLeastOneEnabled false.
                for (BackendDefinition entry : discoveryEntries) {
                    if (entry.isDiscoveryEnabled()) {
                        atLeastOneEnabled = true;
                        logger.info(messages[1] + exitPoint);
                        break;
                    }
                    if (flag != 0) {
                        break;
                    }
                }

                if (!atLeastOneEnabled) {
                    logger.info(messages[0] + exitPoint);
                }

                // A key whose configs were all disabled still reaches its sink with an empty list,
                // enabled false and hasEntries false, so the sink is told it has nothing.
                if (sink != null) {
                    DiscoveryEntryList list = new DiscoveryEntryList(discoveryEntries);
                    sink.setDiscoveryEntries(list, atLeastOneEnabled);
                    sink.setHasEntries(discoveryEntries.size() != 0);
                    logger.info(messages[2] + exitPoint + messages[6] + discoveryEntries.size());
                    if (flag != 0) {
                        logger.info(messages[5] + exitPoint);
                    }
                } else {
                    logger.info(messages[5] + exitPoint);
                }
            } catch (IllegalArgumentException e) {
                logger.warn(messages[4] + exitPoint + messages[3]);

                if (logger.isDebugEnabled()) {
                    logger.debug(e.toString(), e);
                }
            }

            // Runs once per key, after a successful update or a caught parse failure alike.
            exitCallTracker.clearNamedBackends();
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Builds one list per distinct type and subtype; configs (T, a, enabled), (T, a, disabled) and
     * (U, b, disabled) give T/a one entry and U/b an empty list.
     */
    private Map<ExitPointKey, ArrayList<BackendDefinition>> groupConfigsByExitPoint(
            Collection<BackendDiscoveryConfig> backendConfig) {
        int flag = ExitPointGuard.value;
        Map<ExitPointKey, ArrayList<BackendDefinition>> exitPointToNamerConfig = new HashMap<ExitPointKey, ArrayList<BackendDefinition>>();

        for (BackendDiscoveryConfig configEntry : backendConfig) {
            String exitPointType = configEntry.getExitPointType();
            String exitPointSubType = configEntry.getExitPointSubType();

            // Equality of this key decides which configs share a list.
            ExitPointKey key = new ExitPointKey(this, exitPointType, exitPointSubType);

            if (!exitPointToNamerConfig.containsKey(key)) {
                exitPointToNamerConfig.put(key, new ArrayList<BackendDefinition>());
            }

            // Every exit point gets a (possibly empty) list; only enabled entries are added
            if (configEntry.isDiscoveryEnabled() || flag != 0) {
                BackendDefinition entry = createDiscoveryEntry(configEntry);
                exitPointToNamerConfig.get(key).add(entry);
            }
            if (flag != 0) {
                break;
            }
        }
        return exitPointToNamerConfig;
    }

    /**
     * Called only for configs that are added to a list.
     */
    private BackendDefinition createDiscoveryEntry(BackendDiscoveryConfig config) {
        return new BackendDefinition(config);
    }

    /**
     * Only one-char inputs get an extra XOR here; other lengths pass to decode unchanged.
     */
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x71;
        }
        return chars;
    }

    // Reverses the build-time string scrambling with a five-value rotating key
    private static String decode(char[] chars) {
        // Key chosen by index modulo 5, repeating every five chars; interning makes equal results
        // share one String instance.
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
            case 0:
                key = 117;
                break;
            case 1:
                key = 12;
                break;
            case 2:
                key = 70;
                break;
            case 3:
                key = 19;
                break;
            default:
                key = 113;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
