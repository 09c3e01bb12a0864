/*
 * Counts how often each entry string is recorded, using two concurrent maps of atomic counters,
 * then exports either map as name/value pairs. The entry map takes new keys only while it holds
 * fewer than threshold of them, and recordEntry sets the overflow flag once that size is reached.
 * Keys already present keep counting after that. The secondary map has no cap. Both getters return
 * the live maps, so callers see later counts.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.CounterContext;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carrier for very basic call sequence counting.
 */
public class CallCounter {
	
	private CounterContext context;

	private int threshold;

	private long timestamp;

	/**
	 * Set by recordEntry once distinct entries reach threshold; only setOverflowed clears it
	 * again.
	 */
	private boolean overflowed = false;
	
	//<entry, count>
	private ConcurrentMap<String, AtomicInteger>  entryCounts = new ConcurrentHashMap<String, AtomicInteger>();
	
	private ConcurrentMap<String, AtomicInteger>  secondaryCounts = new ConcurrentHashMap<String, AtomicInteger>();

	public CallCounter(CounterContext context, int threshold, long timestamp) {
		this.context = context;
		this.threshold = threshold;
		this.timestamp = timestamp;
	}

	public CounterContext getContext() {
		return context;
	}

	public int getThreshold() {
		return threshold;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Map<String, AtomicInteger> getEntryCounts() {
		return entryCounts;
	}
	
	public Map<String, AtomicInteger> getSecondaryCounts() {
		return secondaryCounts;
	}
	
	/**
	 * Sizes the array from the map, then fills it by walking the keys; each pair holds the
	 * AtomicInteger itself, not a snapshot of its value.
	 */
	public NameValuePair[] toNameValuePairs() {
		NameValuePair[] pairs = new NameValuePair[entryCounts.size()];
		int i=0;
		for(String key : entryCounts.keySet()) {
			pairs[i++] = new NameValuePair(key, entryCounts.get(key));
		}
		return pairs;
	}
	
	public NameValuePair[] toSecondaryNameValuePairs() {
		NameValuePair[] pairs = new NameValuePair[secondaryCounts.size()];
		int i=0;
		for(String key : secondaryCounts.keySet()) {
			pairs[i++] = new NameValuePair(key, secondaryCounts.get(key));
		}
		return pairs;
	}

	private static final String strings[] = {
		decode(""),
		decode(""),	//1
		decode(""),	//2
		decode("")	//3
	};

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0, length = chars.length; i < length; i++) {
			chars[i] ^= (i % 5) == 0 ? 120 : (i % 5) == 1 ? 55 : (i % 5) == 2 ? 35 : (i % 5) == 3 ? 79 : 90;
		}
		return new String(chars).intern();
	}

    /**
     * With threshold 2, recording "a" then "b" stores both, and the call for "b" sets overflowed.
     * A later "c" is not stored, while "a" still increments.
     */
    public void recordEntry(String entry, AgentLogger log){
		AtomicInteger count = entryCounts.get(entry);
		if (null == count) {
			if (entryCounts.size() < threshold) {
				if (log.isTraceEnabled()) {
					log.trace(strings[3]+entry+strings[1]+context+"");
				}
				
				// putIfAbsent makes two threads adding the same new key share one counter; the
				// thread that loses the race uses the instance the other stored.
				AtomicInteger currentValue = entryCounts.putIfAbsent(entry, new AtomicInteger(0));
				if (currentValue != null) {
					count = currentValue;
				} else {
					count = entryCounts.get(entry);
				}
								
				count.getAndIncrement();
			}
		} else {
			count.getAndIncrement();
		}
		
		if (entryCounts.size() >= threshold) {
			if (log.isDebugEnabled()) {
				log.debug(strings[0]+context+strings[2]);
			}
			overflowed = true;
		}
    }

	/**
	 * Unlike recordEntry, no threshold applies here, so every distinct entry gets a counter.
	 */
	public void recordSecondary(String entry) {
		AtomicInteger count = secondaryCounts.get(entry);
		if (null == count) {
			AtomicInteger currentValue = secondaryCounts.putIfAbsent(entry, new AtomicInteger(0));

			if (currentValue != null) {
				count = currentValue;
			} else {
				count = secondaryCounts.get(entry);
			}			
		}
		
		count.incrementAndGet();
	}
    
	public boolean isOverflowed() {
		return overflowed;
	}

	public void setOverflowed(boolean overflowed) {
		this.overflowed = overflowed;
	}
}
