/*
 * Holds a timestamp and a map of BTConfiguration objects keyed by Long, and implements
 * SingularitySerializable with numbered timestamp and map fields. The constructor and setBtIdVsSLA
 * keep the caller's map reference as is, so getConfigurations returns that same map and later
 * changes made through it show here.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Map;

@ProtoFile
public class BTConfigurations implements SingularitySerializable{

	@NotSerialized
    private static final long serialVersionUID = 1;

	@FieldNumber(2)
	private long timestamp;
	
	@FieldNumber(3)
	private Map<Long,BTConfiguration> configs;

	/**
	 * Resolved once at class initialisation; toString reads both entries.
	 */
	private static final String[] STRINGS = {decode(""), decode("")};

	// Unmasks a string constant with a repeating five-value XOR key
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key choice cycles every five characters, so index 5 reuses the key of index 0.
			switch (i % 5) {
				case 0:
					key = 120;
					break;
				case 1:
					key = 38;
					break;
				case 2:
					key = 5;
					break;
				case 3:
					key = 122;
					break;
				default:
					key = 100;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

    public BTConfigurations(long timestamp, Map<Long,BTConfiguration> configs) {
    	this.timestamp = timestamp;
    	this.configs = configs;
    }

    public long getTimestamp() {
    	return timestamp;
    }
    
    public void setTimestamp(long timestamp){
    	this.timestamp = timestamp;
    }
    
    public Map<Long,BTConfiguration> getConfigurations() {
		return configs;
	}

	public void setBtIdVsSLA(Map<Long,BTConfiguration> btIdVsSLA) {
		this.configs = btIdVsSLA;
	}
	
    @Override
    public String toString() {
		// Layout is STRINGS[0], timestamp, STRINGS[1], the map's own toString, a newline, then
		// ']'.
		return new StringBuilder().append(STRINGS[0]).append(this.timestamp).append(STRINGS[1])
				.append(this.configs).append('\n').append(']').toString();
    }   
}
