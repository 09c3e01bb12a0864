package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.Type;
import com.fenvetra.asm501.org.objectweb.asm.tree.AnnotationNode;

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
public class AnnotationInfo {

    private final String typeName;
    private final Map<String, Object> values;

    public AnnotationInfo(String typeName, Map<String, Object> values) {
        this.typeName = typeName.replace('/', '.');
        this.values = values == null ? Collections.<String, Object>emptyMap() : values;
    }

    /**
     * The annotation as read from a class file (type descriptor and name/value pairs).
     */
    public static AnnotationInfo fromNode(AnnotationNode node) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        if (node.values != null) {
            for (int i = 0; i + 1 < node.values.size(); i += 2) {
                values.put(String.valueOf(node.values.get(i)), node.values.get(i + 1));
            }
        }
        return new AnnotationInfo(Type.getType(node.desc).getClassName(), values);
    }

    /**
     * The annotation of a loaded class; values are read through the annotation's own methods.
     */
    public static AnnotationInfo fromAnnotation(Annotation annotation) {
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
        return new AnnotationInfo(annotation.annotationType().getName(), values);
    }

    public static List<AnnotationInfo> fromNodes(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationInfo> result = new ArrayList<AnnotationInfo>();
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

    public static boolean contains(Collection<AnnotationInfo> annotations, String typeName) {
        if (annotations != null) {
            String dotted = typeName.replace('/', '.');
            for (AnnotationInfo a : annotations) {
                if (a.typeName.equals(dotted)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AnnotationInfo && ((AnnotationInfo) o).typeName.equals(typeName)
                && ((AnnotationInfo) o).values.equals(values);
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
