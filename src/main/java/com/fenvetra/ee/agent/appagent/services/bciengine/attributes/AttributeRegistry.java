package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

import com.fenvetra.ee.agent.util.AgentLogger;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The recorded class attributes as the legacy (ASM 3) engine uses them; the records are those of the
 * {@link AttributeStore}.
 */
public final class AttributeRegistry {

    private static final AttributeRegistry instance = new AttributeRegistry();

    private AttributeRegistry() {
    }

    public static AttributeRegistry getInstance() {
        return instance;
    }

    public void record(String className, ClassLoader loader, byte[] classBytes) {
        AttributeStore.getInstance().recordAttributes(className, loader, classBytes);
    }

    /**
     * The recorded attributes of the class that its present bytes lack, added to {@code into} when given.
     */
    public Collection<ClassAttribute> collect(String className, ClassLoader loader, byte[] classBytes,
                                              Collection<ClassAttribute> into, AgentLogger logger) {
        Collection<ClassAttribute> result = into != null ? into : new ArrayList<ClassAttribute>();
        for (AttributeRecord record : AttributeStore.getInstance().collectAttributes(className, loader, classBytes,
                null, logger)) {
            result.add(new ClassAttribute(record));
        }
        return result;
    }
}
