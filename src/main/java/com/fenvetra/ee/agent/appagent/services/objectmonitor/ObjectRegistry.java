package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CacheEntryInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MonitoredObject;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ContentDumper;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

/**
 * The registry of the objects that the object monitor tracks, by id.
 */
public interface ObjectRegistry {

    Long getIdForKey(String key);

    CacheEntryInfo findEntry(long entryId);

    MonitoredObject findRecord(long recordId);

    Long getObjectId(Object object);

    boolean trackObject(Object object, int methodId, ApplicationDiagnosticDataType type);

    void setContentDumper(ContentDumper dumper);

    default Long getClassId(String className) {
        return getIdForKey(className);
    }

    default CacheEntryInfo getConstructorInfo(long objectId) {
        return findEntry(objectId);
    }

    default boolean isRegistered(long objectId) {
        return findRecord(objectId) != null;
    }

    default boolean registerObject(Object object, int contextId, ApplicationDiagnosticDataType type) {
        return trackObject(object, contextId, type);
    }

    default void setOperations(ContentDumper dumper) {
        setContentDumper(dumper);
    }
}
