/*
 * Holds the data reported for one error: a name, a map of string properties, a set of long ids
 * and, once the first one is added, a list of StackTrace records. The three main values come from
 * the first constructor or the setters and are returned as the same references, not copies. Stack
 * traces are appended one at a time through addStackTrace, which builds the list on first use, so
 * getStackTraces returns null until then.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.BoundedList;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.StackTrace;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Details on one Error  
 *
 */
public class ErrorDetails {
	private String name;
    private Map<String,String> properties;
    /**
     * Stays null after the no-argument constructor until setIds is called, and hasIds dereferences
     * it directly.
     */
    private Set<Long> ids;
    
    /**
     * Created lazily by addStackTrace, so an ErrorDetails that never receives a trace carries no
     * list at all.
     */
    private List<StackTrace> stackTraces;

    /**
     * Built once at class load; addStackTrace passes element 1 and then element 0 to the
     * BoundedList constructor, so their order here matters.
     */
    private static final String[] STRINGS = { decode(""), decode("") };
    
    /**
     * Shared instance built with an empty name and a fresh map and set from CollectionUtil; it has
     * no ids, so hasIds is false for it.
     */
    public static ErrorDetails EMPTY = new ErrorDetails("", CollectionUtil.newMap(), CollectionUtil.newSet());
        
    public ErrorDetails(String name, Map<String,String> properties, Set<Long> ids) {
        super();
        this.name = name;
        this.properties = properties;
        this.ids = ids;
    }

    public ErrorDetails() {
    }

    public String getName() {
        return name;
    }
    public Map<String, String> getProperties() {
        return properties;
    }
    public Set<Long> getIds() {
        return ids;
    }
       
    /**
     * Throws NullPointerException when ids was never set.
     */
    public boolean hasIds() {
        return !ids.isEmpty();
    }
    
    public void addStackTrace(long errorInstanceId, String stackTrace) {
    	if (stackTraces == null) {
    		// The first call creates the list with the argument 40 and the two shared strings;
    		// later calls reuse it.
    		stackTraces = new BoundedList<StackTrace>(40, STRINGS[1], STRINGS[0]);
    	}
    	StackTrace stackTraceDto = new StackTrace(errorInstanceId, stackTrace);
    	stackTraces.add(stackTraceDto);
    }
    
    public List<StackTrace> getStackTraces() {
    	return stackTraces;
    }
    
    public void setName(String name) {
		this.name = name;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public void setIds(Set<Long> ids) {
		this.ids = ids;
	}

    // Decodes an obfuscated string constant with a rotating XOR key.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its index mod 5, so index 0 uses
        // 44 and index 6 uses 21; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
