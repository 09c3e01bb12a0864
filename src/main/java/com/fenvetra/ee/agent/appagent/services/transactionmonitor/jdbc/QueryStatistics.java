/*
 * Accumulates statistics for one named statement. addTime adds to a running total time, and an
 * insertion-ordered map counts occurrences of each (class name, encoded statement) pair.
 * recordStatement updates those counts, describeStatements renders each entry with its count as a
 * string, and getStatementKeys lists the class names. JdbcConnectionExitPoint.debugFlag changes
 * how the two listing loops run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryStatistics {
    private static final Logger logger;
    private String name;
    private int count;
    private long totalTime;
    /**
     * LinkedHashMap keeps keys in the order they were first recorded, and both listing methods
     * follow that order. Every call builds a fresh StringPair key, so lookups depend on StringPair
     * equality.
     */
    private Map<StringPair, Integer> statementCounts = new LinkedHashMap<StringPair, Integer>();
	private static final String[] strings = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), 
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), 
			xorDecode(toXorChars(""))
		};

    static {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    public QueryStatistics(String stmt) {
        this.name = stmt;
    }

    public void addTime(long time) {
        // Each elapsed time is added to the running total; nothing here changes count.
        this.totalTime += time;
    }

    public String getName() {
        return this.name;
    }

    public int getCount() {
        return this.count;
    }

    public long getTotalTime() {
        return this.totalTime;
    }

    public void recordStatement(String className, String encodedStatement) {
        Integer typeCount = this.statementCounts.get(new StringPair(className, encodedStatement, null));
		// A missing entry, or one stored as zero, is set to 1; the first call for a given pair
		// stores 1.
		if (typeCount == null || typeCount.intValue() == 0) {
			this.statementCounts.put(new StringPair(className, encodedStatement, null), 1);
			if (!logger.isDebugEnabled()) return;
			logger.debug(strings[1] + className + "");
			if (!JdbcConnectionExitPoint.debugFlag) return;
		}

		Integer n = typeCount;
		// An existing entry goes up by one: a pair at 2 becomes 3, and the new value replaces the
		// old one.
		typeCount = typeCount.intValue() + 1;
		this.statementCounts.put(new StringPair(className, encodedStatement, null), typeCount);
		if (logger.isDebugEnabled()) {
			logger.debug(strings[0] + className + strings[2] + typeCount);
		}
    }

    public List<String> describeStatements() {
        boolean bl = JdbcConnectionExitPoint.debugFlag;
		ArrayList<String> list = new ArrayList<String>();
		// Each entry becomes one string: the class name, then the encoded statement if one is
		// stored, then the entry's count.
		for (StringPair key : this.statementCounts.keySet()) {
			StringBuilder encodedData = new StringBuilder();
			encodedData.append(key.getFirst()).append("");
			if (key.getSecond() != null) {
				encodedData.append(key.getSecond());
				if (bl) {
					encodedData.append("");
				}
			} else {
				encodedData.append("");
			}
			encodedData.append("");
			encodedData.append(this.statementCounts.get(key));
			list.add(encodedData.toString());
			// When debugFlag is set, only the first entry is described.
			if (bl) break;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(strings[3] + list + "");
		}
		return list;
    }

    public List<String> getStatementKeys() {
        boolean bl = JdbcConnectionExitPoint.debugFlag;
		List<String> result = new ArrayList<String>();
		// Class names come out in insertion order; when debugFlag is set, only the first one is
		// returned.
		for (StringPair key : this.statementCounts.keySet()) {
			result.add(key.getFirst());
			if (!bl) continue;
			break;
		}
		return result;
    }

    @Override
    public String toString() {
        return strings[4] + this.name + "";
    }
    
    // first step of decoding: a single-character string is pre-masked
    private static char[] toXorChars(String value) {
        char[] source = value.toCharArray();
        if (source.length == 1) {
            int n = 0;
            // Only a one-character input is XORed with '{' first.
            source[n] = (char)(source[n] ^ '{');
        }
        return source;
    }

    // second step of decoding: XOR each character with a rotating five-value key
    private static String xorDecode(char[] encoded) {
        char[] result = encoded;
        int length = result.length;
        int i = 0;
        while (i < length) {
            int xorKey = i % 5;
            // Positions 0 to 4 of the cycle use 105, 17, 45, 4 and '{'; for example index 7 gives
            // 7 % 5 = 2, so that character is XORed with 45.
            result[i] = (char) (result[i] ^ (xorKey == 0 ? 105 : (xorKey == 1 ? 17 : (xorKey == 2 ? 45 : (xorKey == 3 ? 4 : '{')))));
            ++i;
        }
        return new String(result).intern();
    }
}
