/*
 * Holds a timestamp and a collection of InfoPointGathererConfig objects, and implements
 * SingularitySerializable with numbered fields 2 and 3. The collection starts null and is stored
 * by reference from the constructor or setter, so callers share it with this object.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.CollectionElementType;
import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Collection;

@ProtoFile
public class InfoPointGathererConfigs implements SingularitySerializable{

	@NotSerialized
    private static final long serialVersionUID = 1;

	@FieldNumber(2)
	private long timestamp;
	
	@FieldNumber(3)
	@CollectionElementType(typeName="InfoPointGathererConfig")
	private Collection<InfoPointGathererConfig> infoPointGathererConfigs = null;

    /**
     * Leaves timestamp at 0 and the collection null until the setters run.
     */
    public InfoPointGathererConfigs(){
    }
    
    public InfoPointGathererConfigs(long timestamp, Collection<InfoPointGathererConfig> infoPointGathererConfigs) {
    	this.timestamp = timestamp;
    	this.infoPointGathererConfigs = infoPointGathererConfigs;
    }
    
    public long getTimestamp() {
    	return timestamp;
    }
    
    public void setTimestamp(long timestamp){
    	this.timestamp = timestamp;
    }
    
	public Collection<InfoPointGathererConfig> getInfoPointGathererConfigs() {
		return infoPointGathererConfigs;
	}

	/**
	 * Replaces the stored reference; passing null clears it.
	 */
	public void setInfoPointGathererConfigs(Collection<InfoPointGathererConfig> infoPointGathererConfigs) {
		this.infoPointGathererConfigs = infoPointGathererConfigs;
	}
	
}
