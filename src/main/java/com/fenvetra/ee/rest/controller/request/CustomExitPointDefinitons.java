/*
 * Holds a timestamp and two optional collections, custom exit point definitions and backend
 * discovery configs, and implements SingularitySerializable with numbered fields 2 to 4. Both
 * collections start null and stay null until a constructor or setter fills them. The two-argument
 * constructor sets only the definitions. Every constructor and setter stores collections by
 * reference and never copies them.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.CollectionElementType;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;

import java.util.Collection;

@ProtoFile
public class CustomExitPointDefinitons implements SingularitySerializable{

	@NotSerialized
    private static final long serialVersionUID = 1;

	@FieldNumber(2)
	private long timestamp;
	
	@FieldNumber(3)
	@CollectionElementType(typeName="CustomExitPointDefinition")
	private Collection<CustomExitPointDefinition> definitions = null;
	
	@FieldNumber(4)
	@CollectionElementType(typeName="BackendDiscoveryConfig")
	private Collection<BackendDiscoveryConfig> backendConfigs = null;

    /**
     * Leaves timestamp at 0 and both collections null.
     */
    public CustomExitPointDefinitons(){
    	
    }
    
    /**
     * backendConfigs stays null here.
     */
    public CustomExitPointDefinitons(long timestamp, Collection<CustomExitPointDefinition> definitions) {
    	this.timestamp = timestamp;
    	this.definitions = definitions;
    }
    
    /**
     * Shallow copy: the new object shares the source's two collections, so edits to their contents
     * show in both. A null argument throws NullPointerException at defs.getTimestamp().
     */
    public CustomExitPointDefinitons(CustomExitPointDefinitons defs) {
    	this.setTimestamp(defs.getTimestamp());
    	this.setDefinitions(defs.definitions);
    	this.setBackendConfigs(defs.backendConfigs);
    }

    public long getTimestamp() {
    	return timestamp;
    }
    
    public void setTimestamp(long timestamp){
    	this.timestamp = timestamp;
    }
    
	public Collection<CustomExitPointDefinition> getDefinitions() {
		return definitions;
	}

	public void setDefinitions(Collection<CustomExitPointDefinition> customExitPointDefinitions) {
		this.definitions = customExitPointDefinitions;
	}
	
	public Collection<BackendDiscoveryConfig> getBackendConfigs() {
		return backendConfigs;
	}

	public void setBackendConfigs(Collection<BackendDiscoveryConfig> backendConfigs) {
		this.backendConfigs = backendConfigs;
	}	
}
