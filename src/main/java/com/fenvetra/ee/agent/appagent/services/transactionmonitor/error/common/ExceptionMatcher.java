/*
 * Decides whether a throwable should be filtered, using rules fed in by load. load sorts the raw
 * entries and sorts each into one of two places. Single names go into a set of ignored class
 * names. Multi-name entries go into a map from a root class name to the list of cause sequences
 * expected beneath it. isIgnored first checks the throwable's own class against the set, then
 * walks its getCause chain against each stored sequence for that class. Until load runs, both
 * structures are empty and every throwable is reported as not ignored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Loads the exception matching code into memory. Allow you to determine if 
 * an error should be filtered or not
 *
 */
public class ExceptionMatcher {
    /**
     * Trace and debug messages are looked up by position, so adding or reordering entries changes
     * which message each log call prints.
     */
    private static final String[] STRINGS = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    private static Logger logger = 
        Logger.getLogger(decode(toChars("")));
    
    /**
     * Single exception class names that are ignored.
     */
    private Set<String> ignoredExceptions = new HashSet<String>(); 
    // top level class names mapped to the remaining causal chains to filter.
    // Replaced as a whole on load.
    private Map<String, String[][]> exceptionChains = new HashMap<String, String[][]>();

    /**
     * th must be non-null. A sequence matches when the first causes equal its names in order, and
     * deeper causes are allowed. For root X with stored sequence [y, z], the chain X→y→z→foo
     * returns true at i = 1, while X→y returns false because cause becomes null at i = 1.
     */
    public boolean isIgnored(Throwable th) {
        String fqcn = ClassInfoUtil.getClassName(th.getClass());
        if (ignoredExceptions.contains(fqcn)) {
            if (logger.isTraceEnabled()) {
                logger.trace(fqcn + STRINGS[6]);
            }
            return true;
        } 
        // A throwable without a cause cannot match any sequence, so the map lookup is skipped.
        if (th.getCause() == null) {
            return false;
        }
        if (!exceptionChains.containsKey(fqcn)) {
            return false;
        }
        if (logger.isTraceEnabled()) {
            logger.trace(STRINGS[2] + fqcn);
        }
        String cfqcn;
        Throwable cause;
        // at this point we have partial chains that we need to match up
        // Something is filtered if we have defined X followed by y, z and we have X y z
        // or X followed by y, z and we have X y z foo bar
        for (String [] chain : exceptionChains.get(fqcn)) {
            // Each stored sequence restarts from the throwable's direct cause, and the first full
            // match wins.
            cause = th.getCause();
            for (int i = 0; i < chain.length; ++i) {
                if (cause == null) {
                    break;
                }
                cfqcn = ClassInfoUtil.getClassName(cause.getClass());
                if (logger.isTraceEnabled()) {
                    logger.trace(STRINGS[7] + cfqcn);
                }
                if (cfqcn.equals(chain[i])) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(STRINGS[5] + chain[i]);
                    }
                    if (i == chain.length - 1)  {
                        if (logger.isTraceEnabled()) {
                            logger.trace(STRINGS[3]);
                        }
                        return true;
                    } 
                    cause = cause.getCause();
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace(STRINGS[4] + chain[i]);
                    }
                    // A mismatch abandons only this sequence; the outer loop tries the next one.
                    break;
                }
            }
        }
        return false;
    }
    
    /**
     * Entries are processed in sorted order. Which sequence matches first can change trace output
     * but never the boolean result of isIgnored.
     */
    public void load(String [] rawData) {
        Map<String, List<String[]>> keyToListMap = new HashMap<String, List<String[]>>();
        List<String> data = sortedEntries(rawData);
        for (String fqcnChain : data) {
            // we have a chain
            if (fqcnChain.contains("")) {
                if (logger.isTraceEnabled()) {
                    logger.trace(STRINGS[8] + fqcnChain + "");
                }
                // split the entries on the delimiter
                String [] parsedFqcns = splitAndTrim(fqcnChain);
                // Each chain entry must contain at least one non-blank name, otherwise parsedFqcns
                // is empty and this index throws.
                String rootFqcn = parsedFqcns[0];

                // A chain of length one is treated as a single ignored exception.
                if (parsedFqcns.length == 1) {
                    // we have one name only
                    ignoredExceptions.add(rootFqcn);
                    continue;
                }
                List<String[]> chainedExceptions = keyToListMap.get(rootFqcn);
                if (chainedExceptions == null) {
                    chainedExceptions = new ArrayList<String[]>(2);
                    keyToListMap.put(rootFqcn, chainedExceptions);
                }
                // Drops the root, which becomes the map key, so [X, y, z] is stored under X as [y,
                // z].
                String [] chainRemainder = new String[parsedFqcns.length -1];
                for (int i = 1; i < parsedFqcns.length ; ++i) {
                    chainRemainder[i-1] = parsedFqcns[i];
                }
                chainedExceptions.add(chainRemainder);
            } else {  // we have a single entry
                ignoredExceptions.add(fqcnChain);
            }
        }
        if (logger.isDebugEnabled()) {
           logger.debug(STRINGS[9]);
        }
        logMappings(keyToListMap);
        Map<String, String[][]> newExceptionChains = new HashMap<String, String[][]>();
        for (String key : keyToListMap.keySet()) {
            // Converts each list to the String[][] form that isIgnored iterates.
            newExceptionChains.put(key, CollectionUtil.toArray(keyToListMap.get(key), new String[][]{}));
        }
        // The new map replaces the old one in a single assignment, so chains from earlier loads
        // are discarded, unlike ignoredExceptions.
        exceptionChains = newExceptionChains;
    }

    /**
     * Pieces are trimmed and blank ones dropped, so the split pieces "  a ", "" and " b" yield
     * ["a", "b"].
     */
    private String [] splitAndTrim(String fqcnChain) {
        String [] parsedFqcns = StringSplitter.split(fqcnChain, "");
        List<String> tmp = new ArrayList<String>(parsedFqcns.length);
        for (String s : parsedFqcns) {  // remove whitespace
            s = s.trim();
            if (!s.equals("")) {
                tmp.add(s);
            }
        }
        return CollectionUtil.toArray(tmp, new String[tmp.size()]);
    }

    /**
     * Writes one debug message per root, listing each of its sequences.
     */
    private void logMappings(Map<String, List<String[]>> keyToListMap) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        for (String fqcn : keyToListMap.keySet()) {
            StringBuilder msgBuilder = new StringBuilder(fqcn);
            msgBuilder.append("\n");
            for (String [] chain : keyToListMap.get(fqcn)) {
                msgBuilder.append(STRINGS[11]);
                for (String item : chain) {
                    msgBuilder.append(item).append(STRINGS[10]);
                }
            }
            logger.debug(msgBuilder.toString());
        }
    }
    
    /**
     * Copies data into a new list, so the caller's array is not reordered. The list is sorted
     * twice, and the returned order is whatever StringListSorter.sort leaves. Each stage is
     * traced.
     */
    private List<String> sortedEntries(String [] data) {
        if (logger.isTraceEnabled()) {
            for (String s : data) {
                logger.trace(s);
            }
        }
        List<String> rv = new ArrayList<String>(data.length);
        for (String s : data) {
            rv.add(s);
        }
        CollectionUtil.sort(rv);
        if (logger.isTraceEnabled()) {
            logger.trace(STRINGS[1]);
        }
        for (String s : rv) {
        	if (logger.isTraceEnabled()) {
        		logger.trace(s);
        	}
        }
        StringListSorter.sort(rv);
        if (logger.isTraceEnabled()){
            logger.trace(STRINGS[0]);
        }
        for (String s : rv) {
        	if (logger.isTraceEnabled()) {
        		logger.trace(s);
        	}
        }
        if (logger.isTraceEnabled()) {
            logger.trace("");
        }
        return rv;
    }

    // First step of decoding an obfuscated string constant.
    private static char[] toChars(String encoded) {
        // Returns a fresh array that decode then modifies in place. A one-character input is XORed
        // with 0x1f before decode applies its own key.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1f;
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a rotating XOR key.
    private static String decode(char[] chars) {
        // Each character is XORed with one of five keys picked by index mod 5, for example 73 at
        // index 0 and 122 at index 1. The result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
