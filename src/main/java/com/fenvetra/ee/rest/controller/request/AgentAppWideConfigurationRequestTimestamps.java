/*
 * Holds the last-known timestamps for application-wide configuration parts, as single long values
 * and as String-keyed maps of Long values. A serializer driven by the @ProtoFile and @FieldNumber
 * annotations reads the numbered fields, numbers 2 through 7. Getters and setters pass each map by
 * reference, so a caller that changes a map it got or set also changes this object.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Map;

@ProtoFile
public class AgentAppWideConfigurationRequestTimestamps implements
        SingularitySerializable {

    @NotSerialized
    private static final long serialVersionUID = 1L;

    public AgentAppWideConfigurationRequestTimestamps() {
    }
    
    
    @FieldNumber(2)
    private long applicationConfigurationTimestamp;
    
    /**
     * There is no initializer, so this map and the other maps stay null until a setter supplies
     * one.
     */
    @FieldNumber(3)
    private Map<String,Long> tierVsTransactionConfigTimestamp;
    
    @FieldNumber(4)
    private Map<String, Long> tierVsCustomExitPointDefinitionTimestamp;
    
    @FieldNumber(5)
    private long dataGathererConfigTimestamp;
    
    @FieldNumber(6)
    private long infoPointGathererConfigTimestamp;
    

    /**
     * Field numbers run without a gap from 2 to 7, so a new field would take 8.
     */
    @FieldNumber(7)
    private Map<String, Long> tierVsServiceEndpointTimestamp;

    
    public long getApplicationConfigurationTimestamp() {
        return applicationConfigurationTimestamp;
    }

    public void setApplicationConfigurationTimestamp(
            long applicationConfigurationTimestamp) {
        this.applicationConfigurationTimestamp = applicationConfigurationTimestamp;
    }

    public Map<String, Long> getTierVsTransactionConfigTimestamp() {
        return tierVsTransactionConfigTimestamp;
    }

    public void setTierVsTransactionConfigTimestamp(
            Map<String, Long> tierVsTransactionConfigTimestamp) {
        this.tierVsTransactionConfigTimestamp = tierVsTransactionConfigTimestamp;
    }

    public Map<String, Long> getTierVsCustomExitPointDefinitionTimestamp() {
        return tierVsCustomExitPointDefinitionTimestamp;
    }

    public void setTierVsCustomExitPointDefinitionTimestamp(
            Map<String, Long> tierVsCustomExitPointDefinitionTimestamp) {
        this.tierVsCustomExitPointDefinitionTimestamp = tierVsCustomExitPointDefinitionTimestamp;
    }


    public long getDataGathererConfigTimestamp() {
        return dataGathererConfigTimestamp;
    }

    public void setDataGathererConfigTimestamp(long dataGathererConfigTimestamp) {
        this.dataGathererConfigTimestamp = dataGathererConfigTimestamp;
    }


    public long getInfoPointGathererConfigTimestamp() {
        return infoPointGathererConfigTimestamp;
    }

    public void setInfoPointGathererConfigTimestamp(
            long infoPointGathererConfigTimestamp) {
        this.infoPointGathererConfigTimestamp = infoPointGathererConfigTimestamp;
    }


    public Map<String, Long> getTierVsServiceEndpointTimestamp() {
        return tierVsServiceEndpointTimestamp;
    }

    /**
     * The parameter name differs from the field's name, but the setter still stores the caller's
     * map itself and does not copy it.
     */
    public void setTierVsServiceEndpointTimestamp(
            Map<String, Long> serviceEndpointTimeStamp) {
        this.tierVsServiceEndpointTimestamp = serviceEndpointTimeStamp;
    }
}
