package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.asm501.org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * What method conditions see of the class being transformed: its super class, interfaces and annotations, and
 * the method that is being matched.
 */
public class ClassHierarchyInfo {

    private final String superName;
    private final String[] interfaces;
    private final AnnotationSpec[] annotations;
    private final ClassContext2 target;
    private ClassCandidate method;

    public ClassHierarchyInfo(String superName, String[] interfaces, AnnotationSpec[] annotations, ClassContext2 target) {
        this.superName = superName;
        this.interfaces = interfaces == null ? new String[0] : interfaces;
        this.annotations = annotations == null ? new AnnotationSpec[0] : annotations;
        this.target = target;
    }

    public void setMethod(ClassCandidate method) {
        this.method = method;
    }

    public String getClassName() {
        if (target != null && target.getClassName() != null) {
            return target.getClassName();
        }
        return method == null ? null : method.getClassName();
    }

    public ClassContext2 getTarget() {
        return target;
    }

    public String[] getSuperTypeNames() {
        List<String> names = new ArrayList<String>();
        if (superName != null) {
            names.add(superName.replace('/', '.'));
        }
        for (String itf : interfaces) {
            names.add(itf.replace('/', '.'));
        }
        return names.toArray(new String[names.size()]);
    }

    public AnnotationSpec[] getAnnotations() {
        return annotations;
    }

    public String[] getArgumentTypes() {
        if (method == null) {
            return null;
        }
        Type[] types = Type.getArgumentTypes(method.getDescriptor());
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getClassName();
        }
        return names;
    }

    public Parameter[] getParameters() {
        String[] names = getArgumentTypes();
        if (names == null) {
            return null;
        }
        Parameter[] parameters = new Parameter[names.length];
        for (int i = 0; i < names.length; i++) {
            parameters[i] = new Parameter(names[i]);
        }
        return parameters;
    }

    /**
     * A parameter of the matched method, known by its type name.
     */
    public static final class Parameter {

        private final String name;

        Parameter(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
