package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.EntityType;

public class EntityDefinition implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private EntityType entityType;
    private long entityId;

    public EntityType getEntityType() {
        return this.entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public long getEntityId() {
        return this.entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public EntityDefinition() {
    }

    public EntityDefinition(EntityType entityType) {
        this.entityType = entityType;
    }

    public EntityDefinition(EntityType entityType, long entityId) {
        this.entityType = entityType;
        this.entityId = entityId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntityDefinition)) {
            return false;
        }
        EntityDefinition that = (EntityDefinition) o;
        return this.entityType == that.entityType && this.entityId == that.entityId;
    }

    @Override
    public int hashCode() {
        return 31 * (this.entityType == null ? 0 : this.entityType.hashCode()) + (int) (this.entityId ^ (this.entityId >>> 32));
    }

    @Override
    public String toString() {
        return this.entityType + ":" + this.entityId;
    }
}
