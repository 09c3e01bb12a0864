/*
 * Describes a user-defined exit point: where to instrument, which data gatherers identify the
 * exit, and the enabled, type and turboExit settings, sent over proto fields 2 to 6. Three further
 * fields are marked @NotSerialized and live only in memory: a transient string id, an attached
 * entity and an agent type. deepCopy() fills a snapshot supplied by the caller, cloning the
 * instrumentation point and each gatherer config.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;

@ProtoFile
public class CustomExitPointDefinition extends AAppComponentConfigObject implements SingularitySerializable {

    @NotSerialized
    private static final long serialVersionUID = 1L;

    @ProtoField(2)
    private InstrumentationPoint instrumentationPoint;

    @ProtoField(3)
    private MethodInvocationDataGathererConfig[] exitPointIdentifiers;

    @ProtoField(4)
    private boolean enabled;

    @ProtoField(5)
    private String type;

    @ProtoField(6)
    private boolean turboExit;


    /**
     * Read back through getExitPointIdInString(), whose name differs from the setter's.
     */
    @NotSerialized
    private transient String exitPointDefinitionId;

    @NotSerialized
    private EntityDefinition attachedEntity;

    @NotSerialized
    private AgentType agentType;

    /**
     * Copies into the argument, not from it: this object is the source. instrumentationPoint and
     * exitPointIdentifiers must be non-null, or the copy throws NullPointerException partway
     * through and leaves the snapshot partly filled. attachedEntity and agentType are not copied.
     */
    public void deepCopy(CustomExitPointDefinition snapShotObject) {
        super.deepCopy(snapShotObject);
        this.setApplicationComponentId(0L);

        snapShotObject.setInstrumentationPoint(this.instrumentationPoint.copy());
        // Each gatherer is deep-copied into a new list that is then turned into a fresh array, so
        // the snapshot shares no gatherer objects with this instance. An empty source array gives
        // an empty array.
        ArrayList<MethodInvocationDataGathererConfig> dataGathererConfigArrayList = new ArrayList<MethodInvocationDataGathererConfig>();
        for (MethodInvocationDataGathererConfig gathererConfig : this.exitPointIdentifiers) {
            dataGathererConfigArrayList.add(gathererConfig.deepCopy());
        }
        snapShotObject.setExitPointIdentifiers(CollectionUtil.toArray(dataGathererConfigArrayList, new MethodInvocationDataGathererConfig[dataGathererConfigArrayList.size()]));
        snapShotObject.setEnabled(this.enabled);
        snapShotObject.setType(this.type);
        snapShotObject.setTurboExit(this.turboExit);
        // The id is a String, so sharing the reference is enough for an independent copy.
        snapShotObject.setExitPointDefinitionId(this.exitPointDefinitionId);
    }

    public String getExitPointIdInString() {
        return this.exitPointDefinitionId;
    }

    public void setExitPointDefinitionId(String exitPointDefinitionId) {
        this.exitPointDefinitionId = exitPointDefinitionId;
    }

    public InstrumentationPoint getInstrumentationPoint() {
        return instrumentationPoint;
    }

    public void setInstrumentationPoint(InstrumentationPoint instrumentationPoint) {
        this.instrumentationPoint = instrumentationPoint;
    }

    public MethodInvocationDataGathererConfig[] getExitPointIdentifiers() {
        return exitPointIdentifiers;
    }

    public void setExitPointIdentifiers(MethodInvocationDataGathererConfig[] exitPointIdentifiers) {
        this.exitPointIdentifiers = exitPointIdentifiers;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public EntityDefinition getAttachedEntity() {
        return attachedEntity;
    }

    public void setAttachedEntity(EntityDefinition attachedEntity) {
        this.attachedEntity = attachedEntity;
    }

    public AgentType getAgentType() {
        return agentType;
    }

    public void setAgentType(AgentType agentType) {
        this.agentType = agentType;
    }

    public boolean isTurboExit() {
        return turboExit;
    }

    public void setTurboExit(boolean turboExit) {
        this.turboExit = turboExit;
    }
}
