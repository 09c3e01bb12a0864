package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import com.fenvetra.asm331.org.objectweb.asm.Type;
import com.fenvetra.asm331.org.objectweb.asm.tree.AnnotationNode;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An annotation of a class as the descriptor cache records it: the dotted name of the annotation type and the
 * values it was given.
 */
public class DefinitionAnnotation {

    private final String typeName;
    private final Map<String, Object> values;

    public DefinitionAnnotation(String typeName, Map<String, Object> values) {
        this.typeName = typeName.replace('/', '.');
        this.values = values == null ? Collections.<String, Object>emptyMap() : values;
    }

    /**
     * The annotation as read from a class file (type descriptor and name/value pairs).
     */
    public static DefinitionAnnotation fromNode(AnnotationNode node) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        if (node.values != null) {
            for (int i = 0; i + 1 < node.values.size(); i += 2) {
                values.put(String.valueOf(node.values.get(i)), node.values.get(i + 1));
            }
        }
        return new DefinitionAnnotation(Type.getType(node.desc).getClassName(), values);
    }

    /**
     * The annotation of a loaded class; values are read through the annotation's own methods.
     */
    public static DefinitionAnnotation fromAnnotation(Annotation annotation) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Method m : annotation.annotationType().getDeclaredMethods()) {
            if (m.getParameterTypes().length == 0) {
                try {
                    m.setAccessible(true);
                    values.put(m.getName(), m.invoke(annotation));
                } catch (Throwable ignored) {
                    // value not readable: leave it out
                }
            }
        }
        return new DefinitionAnnotation(annotation.annotationType().getName(), values);
    }

    public static List<DefinitionAnnotation> fromNodes(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<DefinitionAnnotation> result = new ArrayList<DefinitionAnnotation>();
        if (visible != null) {
            for (AnnotationNode n : visible) {
                result.add(fromNode(n));
            }
        }
        if (invisible != null) {
            for (AnnotationNode n : invisible) {
                result.add(fromNode(n));
            }
        }
        return result;
    }

    public static boolean contains(Collection<DefinitionAnnotation> annotations, String typeName) {
        if (annotations != null) {
            String dotted = typeName.replace('/', '.');
            for (DefinitionAnnotation a : annotations) {
                if (a.typeName.equals(dotted)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DefinitionAnnotation && ((DefinitionAnnotation) o).typeName.equals(typeName)
                && ((DefinitionAnnotation) o).values.equals(values);
    }

    @Override
    public int hashCode() {
        return typeName.hashCode();
    }

    @Override
    public String toString() {
        return '@' + typeName + (values.isEmpty() ? "" : values.toString());
    }
}
