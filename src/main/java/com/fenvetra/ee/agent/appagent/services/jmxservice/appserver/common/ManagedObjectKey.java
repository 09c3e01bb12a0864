package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * Identifies a managed object by its group and the field (key name) it is tracked under.
 */
public class ManagedObjectKey {

    private final String group;
    private final String fieldName;

    public ManagedObjectKey(String group, String fieldName) {
        this.group = group;
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ManagedObjectKey)) {
            return false;
        }
        ManagedObjectKey other = (ManagedObjectKey) o;
        return (group == null ? other.group == null : group.equals(other.group))
                && (fieldName == null ? other.fieldName == null : fieldName.equals(other.fieldName));
    }

    @Override
    public int hashCode() {
        return 31 * (group == null ? 0 : group.hashCode()) + (fieldName == null ? 0 : fieldName.hashCode());
    }

    @Override
    public String toString() {
        return group + "/" + fieldName;
    }
}
