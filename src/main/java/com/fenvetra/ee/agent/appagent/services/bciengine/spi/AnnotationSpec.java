package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.asm501.org.objectweb.asm.Type;

import java.util.Collections;
import java.util.Map;

/**
 * An annotation found on a class or method: its type descriptor, whether it is visible at run time, and its
 * element values by name.
 */
public class AnnotationSpec {

    private final String descriptor;
    private final boolean visible;
    private final Map<String, Object> values;

    @SuppressWarnings("unchecked")
    public AnnotationSpec(String descriptor, boolean visible, Map values) {
        this.descriptor = descriptor;
        this.visible = visible;
        this.values = values == null ? Collections.<String, Object>emptyMap() : values;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getName() {
        return Type.getType(descriptor).getClassName();
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return '@' + getName() + values;
    }
}
