package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.util.DefaultValues;
import com.fenvetra.ee.agent.util.IntList;
import com.fenvetra.ee.agent.util.reflect.ReflectSettings;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.collections.CollectionFormatter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gathers runtime data for snapshots based on config's. Holds a hashmap of values.
 */
public class SnapshotCollector
{
    /**
     * shared instance for when this {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.SnapshotCollector} is not gathering data.
     */
    public static SnapshotCollector sharedInstance = new SnapshotCollector(DefaultValues.emptyMap(), DefaultValues.emptyMap());
    /**
     * Logger
     */
    protected static final Logger logger = Logger.getLogger(decryptString(prepareKey("")));
    /**
     * Maps a particular method invocation data gatherer config to a list of values the config has pulled data from in code.
     */
    private Map<String, ArrayList<Object>> valueLists = null;
    /**
     * Maps a parameter name to its counter.
     */
    private Map<String, IntList> counters = null;
    /**
     * A cache for the map of values this TransactionEntrySnapshot contains, once getSnapshot is called.
     */
    private Map<String, String> resultCache = null;
    /**
     * Flag for the limit of values reached.
     */
    private boolean valueLimitHit;
    /**
     * Flag for the limit of counters reached.
     */
    private boolean counterLimitHit;
    /**
     * Flag for whether value list limit was warned or not.
     */
    private boolean listLimitWarned;
    /**
     *  Flag for whether counter limit was warned or not.
     */
    private boolean counterLimitWarned;
    private int maxKeys;
    private int maxValuesPerKey;
    private int maxElements;

    public static boolean skipLoops;

    /**
     * default constructor. Creates a new {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.SnapshotCollector} object.
     * Gathers values and counters based on thresholds read from {@link ComponentIdentity}.
     */
    public SnapshotCollector()
    {
        this.maxKeys = ComponentIdentity.getInstance().getMaxKeys();
        this.maxValuesPerKey = ComponentIdentity.getInstance().getMaxValuesPerKey();
        this.maxElements = ComponentIdentity.getInstance().getMaxElements();
    }

    /**
     * info: This constructor is only for the {@link SnapshotCollector#sharedInstance}.
     * @param valueLists The {@link SnapshotCollector#valueLists} data structure.
     * @param counters The {@link SnapshotCollector#counters} data structure.
     */
    private SnapshotCollector(Map<String, ArrayList<Object>> valueLists, Map<String, IntList> counters)
    {
        this.valueLists = valueLists;
        this.counters = counters;
    }

    /**
     * Indicates whether this TransactionEntrySnapshot has enough data gatherers.
     *
     * @return boolean True if not a shared instance, the value lists aren't null, and the number of value lists is >= the max
     * number of value lists allowed (<tt>maxKeys</tt>).
     */
    public boolean isFull()
    {
        return ( this != sharedInstance &&
                 valueLists != null &&
                 valueLists.size() >= maxKeys );
    }

    /**
     * Collects a value under a configuration.
     * 
     * @param currentConfig Current data gatherer configuration.
     * @param paramName Name of the parameter to add
     * @param paramValue Value to add
     */
    public boolean addValue(POJODataGathererConfig currentConfig, String paramName, Object paramValue)
    {
        if (valueLists == null) {
            valueLists = new LinkedHashMap<String, ArrayList<Object>>();
        }

        ArrayList<Object> list = getValueList(paramName);
        if (list != null) {
            list.add(paramValue);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the value list corresponding to the given key
     *
     * @param paramName The key to get the value list for
     * @return The value list, or {@code null} if the max keys limit or the max values per key limit is reached.
     */
    private ArrayList<Object> getValueList(String paramName)
    {
        ArrayList<Object> list = valueLists.get(paramName);
        if (list == null) {
            // check the max data gatherers is not exceeded
            if (valueLists.size() >= maxKeys) {
                valueLimitHit = true;
                return null;
            }

            int initialCapacity = 4;
            list = new ArrayList<Object>(initialCapacity);
            valueLists.put(paramName, list);
        }

        // check the max values per data gatherer
        if (list.size() >= maxValuesPerKey) {
            // add an info about gathering limit reached as last element of the gathered list value
            if (!listLimitWarned) {
                list.add(strings[9] + maxValuesPerKey + strings[8]);
                listLimitWarned = true;
            }
            return null;
        }

        return list;
    }

    /**
     * Add a count to method with id <tt>paramName</tt>. If a count already exists for part <tt>paramName</tt> add count to existing count.
     *
     * @param paramName The method for which to increment the count
     * @param increment The amount by which to increment the count.
     * @return Returns {@code true} if the add succeeded. If an add could not be made (because the maximum number of 
     * counters has been reached), then this method will return {@code false}.
     */
    public boolean addCount(String paramName, int increment)
    {
        if (counters == null) {
            counters = new HashMap<String, IntList>(4);
        }

        IntList count = getCounter(paramName);
        if (count != null) {
            count.add(increment);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the {@link IntList} counter for a particular method signature.
     *
     * @param paramName the method signature to get a counter for
     * @return the {@link IntList} counter for the method signature.
     */
    private IntList getCounter(String paramName)
    {
        IntList count = counters.get(paramName);
        if (count == null) {
            // check the max number of data gatherers
            if (counters.size() >= maxKeys) {
                counterLimitHit = true;
                return null;
            }

            count = new IntList();
            counters.put(paramName, count);
        }

        // check the limit
        if (count.size() >= maxValuesPerKey) {
            if (!counterLimitWarned) {
                count.add(-123);
                counterLimitWarned = true;
            }
            return null;
        }

        return count;
    }

    /**
     * Gets a map of all method signatures + values pertaining to this TransactionEntrySnapshot.
     * @return A map of all the values collected for this TransactionEntrySnapshot.
     */
    public Map<String, String> getSnapshot()
    {
        final boolean skip = SnapshotCollector.skipLoops;
        if (resultCache != null) {
            return resultCache;
        }

        Map<String, String> result;
        if (isValuesEmpty() && isCountersEmpty()) {
            result = DefaultValues.emptyMap();
            if (!skip) {
                return (resultCache = result);
            }
        }
        
        // we have data
        result = new HashMap<String, String>();

        if (!isValuesEmpty()) {
            for (String key : valueLists.keySet()) {
                result.put(key, CollectionFormatter.format(valueLists.get(key), maxElements));
                if (skip) {
                    break;
                }
            }
            if (valueLimitHit) {
                result.put(strings[0], strings[1]);
            }
        }

        if (!isCountersEmpty()) {
            for (String key : counters.keySet()) {
                result.put(strings[4] + key + "", strings[3] +
                        counters.get(key).format(maxElements));
                if (skip) {
                    break;
                }
            }
            if (counterLimitHit) {
                result.put(strings[2], strings[5]);
            }
        }

        return (resultCache = result);
    }

    /**
     * Indicates whether the value list is empty or not.
     * @return <code>true</code> if the value list is null or if there are no values.
     */
    private boolean isValuesEmpty() {
        return (valueLists == null) || (valueLists.size() == 0);
    }

    /**
     * Indicates whether the counter list is empty or not.
     * @return <code>true</code> if the value list is null or if there are no counts.
     */
    private boolean isCountersEmpty() {
        return (counters == null) || (counters.size() == 0);
    }

    /**
     * Records an invocation according to a certain config.
     * 
     * @param invokedObject The object that was invoked
     * @param invokedClassName The class that was invoked 
     * @param invokedMethodSignature The method signature that was invoked 
     * @param invocationArgs Arguments supplied to the method
     * @param throwable The throwable thrown during the invocation of the method.
     * @param returnValue The value returned from the method.
     *
     * @return False if the value lists already exceed the key limit, true otherwise.
     */
    public boolean recordInvocation(Object invokedObject, String invokedClassName, String invokedMethodSignature, Object[] invocationArgs, Throwable throwable, Object returnValue, int methodMetadataIdentifier)
    {
        if (valueLists == null) {
            valueLists = new LinkedHashMap<String, ArrayList<Object>>();
        }

        // if valueLists is over the limit, return false because we cannot add anything more
        if (valueLists.size() > maxKeys) {
            return false; // a false indicates this TransactionEntrySnapshot is full so further POJO configuration TransactionEntrySnapshots should
                          //   be terminated
        }

        InvocationRecorder.record(this, invokedObject, invokedClassName, invokedMethodSignature, invocationArgs, throwable, returnValue, methodMetadataIdentifier);
        return true;
    }

    /**
     * Records a particular invocation based on a particular configuration and will only record if
     * the definition is met, aka, will only record if the parameters pass the configuration.
     *
     * @param currentConfig Current data gatherer configuration.
     * @param invokedObject The object that was invoked
     * @param invokedClassName The class that was invoked 
     * @param invokedMethodSignature The method signature that was invoked 
     * @param invocationArgs Arguments supplied to the method
     * @param throwable The throwable thrown during the invocation of the method.
     * @param returnValue The value returned from the method.
     */
    void gatherForConfig(POJODataGathererConfig currentConfig, Object invokedObject, String invokedClassName, String invokedMethodSignature, Object[] invocationArgs, Throwable throwable, Object returnValue)
    {
        final boolean skip = SnapshotCollector.skipLoops;
        POJOMethodDefinition currentDefinition = currentConfig.getDefinition();
        MethodInvocationDataGathererConfig[] dataGatherers = currentConfig.getMethodDataGathererConfigs();

        if (!MethodDataExtractor.matchesDefinition(currentDefinition, invokedObject, invokedMethodSignature, invokedClassName, invocationArgs, throwable, returnValue)) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[10]); // no match
            }
            return;
        }
        // we have a match

        for (MethodInvocationDataGathererConfig currentDataGatherer : dataGatherers) {
            ReflectSettings settings = new ReflectSettings();
            boolean added = gatherForMethod(currentConfig, invokedObject, invokedClassName, invokedMethodSignature, invocationArgs, throwable, returnValue,
                    currentDataGatherer, settings);
            // stop once no further values are accepted
            if (!added && !skip) {
                break;
            }
            if (skip) {
                break;
            }
        }
    }

    /**
     * Extracts data from a method invocation as described by a given {@link MethodInvocationDataGathererConfig}.
     *
     * @param currentConfig Current data gatherer configuration.
     * @param invokedObject The object that was invoked
     * @param invokedClassName The class that was invoked 
     * @param invokedMethodSignature The method signature that was invoked 
     * @param invocationArgs Arguments supplied to the method
     * @param throwable The throwable thrown during the invocation of the method.
     * @param returnValue The value returned from the method.
     * @param dataGatherer Contains the data extraction logic
     * @param settings To indicate whether the extraction was a success or not. See {@link ReflectSettings#isEnabled()}
     *
     */
    protected boolean gatherForMethod(POJODataGathererConfig currentConfig, Object invokedObject, String invokedClassName, String invokedMethodSignature, Object[] invocationArgs, Throwable throwable, Object returnValue, MethodInvocationDataGathererConfig dataGatherer, ReflectSettings settings)
    {
        // gather data based on the config
        String value = MethodDataExtractor.extractString(invokedObject, invokedClassName, invokedMethodSignature, invocationArgs, returnValue, dataGatherer, settings);
        if (!settings.isEnabled()) {
            value = settings.getName();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[7] + value + strings[6] + dataGatherer.getName());
        }
        return addValue(currentConfig, dataGatherer.getName(), value);
    }

    private static final String[] strings = new String[] {
        decryptString(prepareKey("")),
        decryptString(prepareKey("")),
        decryptString(prepareKey("")),
        decryptString(prepareKey("")),
        decryptString(prepareKey("")),
        decryptString(prepareKey("")),
        decryptString(prepareKey("")),
        decryptString(prepareKey("")),
        decryptString(prepareKey("")),
        decryptString(prepareKey("")),
        decryptString(prepareKey("")),
    };

    private static char[] prepareKey(String s) {
        char[] c = s.toCharArray();
        if ( c.length == 1 ) {
            c[0] = (char)( c[0] ^ 36 );
        }
        return c;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decryptString(char[] c) {
        final int l = c.length;
        for ( int i = 0; i < l; i++ ) {
            switch (i % 5) {
                case 0: c[i] = (char)( c[i] ^ 22 ); break;
                case 1: c[i] = (char)( c[i] ^ 16 ); break;
                case 2: c[i] = (char)( c[i] ^ 83 ); break;
                case 3: c[i] = (char)( c[i] ^ 70 ); break;
                default: c[i] = (char)( c[i] ^ 36 ); break;
            }
        }
        return new String(c).intern();
    }
}
