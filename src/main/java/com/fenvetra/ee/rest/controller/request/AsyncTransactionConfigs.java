/*
 * Wraps a collection of AsyncTransactionConfig objects together with a timestamp. deepCopy builds
 * an independent copy by calling deepCopy on each element. The class carries @NotSerialized, and
 * its fields carry no @FieldNumber, unlike the other request classes.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@NotSerialized
public class AsyncTransactionConfigs implements SingularitySerializable {

	
	private static final long serialVersionUID = 1L;
	
	private long timestamp;
	
	private Collection<AsyncTransactionConfig> asyncTransactionConfigs=null;
	
	/**
	 * Stores the given collection itself, so later changes the caller makes to it show through
	 * this object. The timestamp stays 0 until setTimestamp is called.
	 */
	public AsyncTransactionConfigs(Collection<AsyncTransactionConfig> asyncTransactionConfigs){
		this.asyncTransactionConfigs = asyncTransactionConfigs;
	}
	
	public AsyncTransactionConfigs(){
		
	}
	
	public Collection<AsyncTransactionConfig> getAsyncTransactionConfigs() {
		return asyncTransactionConfigs;
	}

	public void setAsyncTransactionConfigs(
			Collection<AsyncTransactionConfig> asyncTransactionConfigs) {
		this.asyncTransactionConfigs = asyncTransactionConfigs;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * The copy always gets the timestamp. It gets a new ArrayList of copies only when the source
	 * collection is non-null and non-empty. For example, a source whose collection is empty yields
	 * a copy whose getAsyncTransactionConfigs returns null, not an empty list.
	 */
	public AsyncTransactionConfigs deepCopy(){
		AsyncTransactionConfigs newConfig = new AsyncTransactionConfigs();
		newConfig.setTimestamp(this.timestamp);
		if(this.asyncTransactionConfigs!=null && this.asyncTransactionConfigs.size()>0){
			List<AsyncTransactionConfig> asyncTxConfigs = new ArrayList<AsyncTransactionConfig>();
			for(AsyncTransactionConfig config:this.asyncTransactionConfigs){
				// Each element supplies its own deepCopy, and the copies keep the source's
				// iteration order. A null element would throw NullPointerException at this call.
				asyncTxConfigs.add(config.deepCopy());
			}
			newConfig.setAsyncTransactionConfigs(asyncTxConfigs);
		}
		return newConfig;
	}
	
}
