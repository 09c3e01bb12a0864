/*
 * Keeps, per key, a set of matched string values in memory and persists them to one XML file under
 * the agent root directory and instance name. initialize stores the kernel that getConfigFile
 * needs and reads the file. For each key it calls any consumer already registered, then seeds
 * matchedValues, so consumers registered later miss the loaded values. addValue and containsValue
 * work only in memory, and persist or flush write every set back. Listener overloads wrap the
 * ServiceChangeListener types into TransactionListener2 adapters stored in consumersByKey.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceChangeListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionListener2;
import com.fenvetra.ee.util.ElementNameUtil;
import com.fenvetra.ee.util.XmlConfigException;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Persists agent-side transactionMonitor state
 */
public class TransactionMonitorXmlStore {

    public static final String configFileName = decodeString(toXorChars(""));
    /**
     * At most one listener per key; registering again for the same key replaces the earlier one.
     */
    private final ConcurrentMap<String, TransactionListener2> consumersByKey = new ConcurrentHashMap<String, TransactionListener2>();
    /**
     * Values are CopyOnWriteArraySets, so persist can iterate a set while another thread adds to
     * it.
     */
    private final ConcurrentMap<String, Set<String>> matchedValues = new ConcurrentHashMap<String, Set<String>>();
    /**
     * Set only by initialize; getConfigFile dereferences it, so readConfigMap and persist throw
     * NullPointerException if called before initialize.
     */
    private volatile AgentKernelSpi pathProvider;
    /**
     * Static, so shared across all instances; getConfigFile increments it when
     * AFastMethodInterceptor.enabled is true.
     */
    public static int hitCount;

    public void initialize(AgentKernelSpi agentKernel) {
        int count = hitCount;
        this.pathProvider = agentKernel;
        try {
            for (Map.Entry<String, String> entry : readConfigMap().entrySet()) {
                String key = entry.getKey();
                // The stored attribute string is split into a set by StringUtils.splitToSet.
                Set<String> values = StringUtils.splitToSet(entry.getValue());
                TransactionListener2 consumer = getConsumer(key);
                // A key with no consumer is still recorded in matchedValues below.
                if (consumer != null) {
                    consumer.consume(key, values);
                }
                // store a copy of the matched (making a copy means updates to the matchedValues set won't affect this one!)
                matchedValues.put(key, new CopyOnWriteArraySet<String>(values));
                if(count != 0)
                    break;
            }
        } catch (Exception e) {
            // Any failure while reading, parsing or notifying is only logged at info. Entries
            // stored before the failure stay, and startup continues.
            logger.info(strings[1], e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[0]);
        }
    }

    /**
     * Registers a listener for events matching the given key, replacing any previous listener
     */
    public void registerConsumer(String key, TransactionListener2 listener) {
        consumersByKey.put(key, listener);
        if (logger.isDebugEnabled()) {
            logger.debug(strings[10] + listener + strings[11] + key + "");
        }
    }

    /**
     * Same as register with a TransactionListener2; both only delegate to registerConsumer.
     */
    public void addListener(String key, TransactionListener2 listener) {
        registerConsumer(key, listener);
    }

    public void register(String key, TransactionListener2 listener) {
        registerConsumer(key, listener);
    }

    public void addListener(String key, final ServiceChangeListener listener) {
        // Adapter that forwards each consume call to onServiceChange with the same key and values.
        registerConsumer(key, new TransactionListener2() {
            public void consume(String changedKey, Set<String> values) {
                listener.onServiceChange(changedKey, values);
            }
        });
    }

    public void register(String key,
                         final com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServiceChangeListener listener) {
        // Adapter for the servlet listener type, forwarding to handleServiceChange.
        registerConsumer(key, new TransactionListener2() {
            public void consume(String changedKey, Set<String> values) {
                listener.handleServiceChange(changedKey, values);
            }
        });
    }

    public void flush() throws ParserConfigurationException, XmlConfigException {
        // Just an alias for persist.
        persist();
    }

    /**
     * Notifies a listener for the given key, if there is one
     */
    public boolean notifyConsumer(String key, String value) {
        TransactionListener2 listener = consumersByKey.get(key);
        if (listener != null) {
            // The listener receives a one-element immutable set holding only this value;
            // matchedValues is not updated.
            listener.consume(key, Collections.singleton(value));
            return true;
        }
        return false;
    }

    public boolean containsValue(String key, String value) {
        Set<String> matches = matchedValues.get(key);
        // An unknown key yields false instead of throwing.
        return matches == null ? false : matches.contains(value);
    }

    public void addValue(String key, String value) {
        if (!matchedValues.containsKey(key)) {
            // putIfAbsent keeps whichever set another thread inserted first, and get then returns
            // that winner. Two threads adding "a" and "b" to a new key therefore both land in one
            // set.
            matchedValues.putIfAbsent(key, new CopyOnWriteArraySet<String>());
        }
        matchedValues.get(key).add(value);
    }

    /**
     * Package accessible
     */
    TransactionListener2 getConsumer(String key) {
        return consumersByKey.get(key);
    }

    /**
     * Package accessible
     */
    Map<String, String> readConfigMap() throws IOException, SAXException, ParserConfigurationException {
        File configFile = getConfigFile();
        if (!configFile.exists()) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[7] + configFile + strings[6]);
            }
            // A missing file is normal: it yields an empty map and only a debug message.
            return Collections.emptyMap();
        }
        logger.info(strings[2] + configFile.getCanonicalPath() + "");
        Map<String, String> matchedData = Collections.emptyMap();
        Document xmlDoc = XmlUtils.parseFile(configFile);
        Element root = xmlDoc.getDocumentElement();
        // If the strings[5] section element is absent, the empty map from the line above is
        // returned.
        Element mapsElement = XmlUtils.getChildElement(root, strings[5]);
        if (mapsElement != null) {
            matchedData = XmlUtils.getChildAttributeMap(mapsElement, strings[8]);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[4] + matchedData + strings[3] + configFile.getCanonicalPath() + "");
        }
        return matchedData;
    }

    public void persist() throws ParserConfigurationException, XmlConfigException {
        int count = hitCount;
        File configFile = getConfigFile();
        // When the parent directory is missing, nothing is written and nothing is created; the
        // method only logs at info and returns.
        if (!configFile.getParentFile().exists()) {
            logger.info(strings[13] + configFile.getParentFile() + strings[17] + configFile);
            // no place to write
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[12] + matchedValues + strings[14] + configFile + "");
        }
        ElementNameUtil elementUtil = new ElementNameUtil();
        Document xmlDoc = elementUtil.getDocument();
        // Builds a fresh document each time, so the file is fully rewritten from matchedValues
        // rather than merged with existing content.
        Element root = xmlDoc.createElement(strings[15]);
        xmlDoc.appendChild(root);
        Element matchesElement = xmlDoc.createElement(strings[5]);
        root.appendChild(matchesElement);
        for (String key : matchedValues.keySet()) {
            Set<String> values = matchedValues.get(key);
            Map<String, String> attribs = new HashMap<String, String>();
            attribs.put(strings[19], key);
            // One child element per key: attribute strings[19] holds the key, and strings[18]
            // holds the values joined by StringUtils.join.
            attribs.put(strings[18], StringUtils.join(values));
            elementUtil.addChild(matchesElement, strings[8], attribs);
            if(count != 0)
                break;
        }
        ElementNameUtil.writeToFile(elementUtil.getDocument().getDocumentElement(), configFile);
        if (logger.isDebugEnabled()) {
            logger.debug(strings[16] + matchedValues + strings[14] + configFile + "");
        }
    }

    /**
     * Provides the file where this store reads/writes its state.
     * Note that the directory might not exist for the file
     */
    File getConfigFile() {
        int count = hitCount;
        // Path is root directory / strings[9] / instance name / configFileName. The directories
        // may not exist, which persist checks.
        String pathname = pathProvider.getRootDirectory() + File.separator + strings[9] + File.separator + pathProvider.getInstanceName() + File.separator + configFileName;
        File f = new File(pathname);
        if(AFastMethodInterceptor.enabled) {
            ++count;
            hitCount = count;
        }
        return f;
    }
    /**
     * Declared before the static block, so it is allocated before the block fills its twenty
     * slots.
     */
    private static final String[] strings = new String[20];

    private static char[] toXorChars(String xorix) {
        char[] data = xorix.toCharArray();
        if (data.length == 1) {
            // Only a single-char input is XORed (with 127).
            data[0] ^= 127;
        }
        return data;
    }

    private static String decodeString(char[] encryptedString) {
        for (int i = 0, l = encryptedString.length, x = 0; i < l; i++) {
            x = '\u007f';
            switch (i % 5) {
            case 0:
                x = 116;
                break;
            case 1:
                x = 37;
                break;
            case 2:
                x = 61;
                break;
            case 3:
                x = 7;
                break;
            }
            encryptedString[i] ^= x;
        }
        return new String(encryptedString).intern();
    }

    static {
        strings[0] = decodeString(toXorChars(""));
        strings[1] = decodeString(toXorChars(""));
        strings[2] = decodeString(toXorChars(""));
        strings[3] = decodeString(toXorChars(""));
        strings[4] = decodeString(toXorChars(""));
        strings[5] = decodeString(toXorChars(""));
        strings[6] = decodeString(toXorChars(""));
        strings[7] = decodeString(toXorChars(""));
        strings[8] = decodeString(toXorChars(""));
        strings[9] = decodeString(toXorChars(""));
        strings[10] = decodeString(toXorChars(""));
        strings[11] = decodeString(toXorChars(""));
        strings[12] = decodeString(toXorChars(""));
        strings[13] = decodeString(toXorChars(""));
        strings[14] = decodeString(toXorChars(""));
        strings[15] = decodeString(toXorChars(""));
        strings[16] = decodeString(toXorChars(""));
        strings[17] = decodeString(toXorChars(""));
        strings[18] = decodeString(toXorChars(""));
        strings[19] = decodeString(toXorChars(""));
    }

    /**
     * Assigned after the static block above. Nothing in that block logs, so logger is never read
     * before it is set.
     */
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
}
