/*
 * Keeps a timestamp and a map from a String type key to a collection of Long ids, as numbered
 * fields 2 and 3. The map starts out as an empty HashMap. addToExcludeList creates each key's
 * LinkedList the first time that key is seen. Later calls with the same key add to the list that
 * already exists.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Holds, per application diagnostic data type, the ids excluded for it.
 */
@ProtoFile
public class ApplicationDiagnosticDataInfo implements SingularitySerializable {

	@NotSerialized
	private static final long serialVersionUID = 1L;

	public ApplicationDiagnosticDataInfo(){
		
	}
	
	/**
	 * The Long argument is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public ApplicationDiagnosticDataInfo(Long time){
		timestamp = time;
	}
	
	@FieldNumber(2)
	private long timestamp;
	
	/**
	 * Created eagerly so addToExcludeList works on a new instance. If a setter later replaces the
	 * map with null, the next addToExcludeList call throws NullPointerException.
	 */
	@FieldNumber(3)
	private Map<String,Collection<Long>>aDDTypeVsExcludedIds = new HashMap<String,Collection<Long>>();

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Map<String, Collection<Long>> getADDTypeVsExcludedIds() {
		return aDDTypeVsExcludedIds;
	}

	public void setADDTypeVsExcludedIds(
			Map<String, Collection<Long>> aDDTypeVsExcludedIds) {
		this.aDDTypeVsExcludedIds = aDDTypeVsExcludedIds;
	}

	/**
	 * Helper method for adding elements into aDDTypeVsExcludedIds
	 */
	public void addToExcludeList(String addType,Long excludedId){
		// Example: addToExcludeList("X", 5L) finds no entry, so it creates and stores a new list
		// for "X". A later addToExcludeList("X", 7L) gets that same list back and adds to it.
		Collection<Long> excludedIds = aDDTypeVsExcludedIds.get(addType);
		if(excludedIds==null){
			excludedIds = new LinkedList<Long>();
			aDDTypeVsExcludedIds.put(addType, excludedIds);
		}
		CollectionUtil.add(excludedIds, excludedId);
	}
}
