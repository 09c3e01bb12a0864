package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import com.fenvetra.asm331.org.objectweb.asm.Opcodes;

/**
 * Describes an array class from the dotted name of its component type; arrays extend java.lang.Object and
 * implement Cloneable and Serializable, and are defined by the loader of their component type.
 */
public class ArrayDefinitionSource extends DefinitionSource {

    private final String componentName;
    private final boolean checkComponent;

    public ArrayDefinitionSource(String componentName, ClassLoader loader) {
        this(componentName, loader, false);
    }

    public ArrayDefinitionSource(String componentName, ClassLoader loader, boolean checkComponent) {
        super(componentName + "[]", loader);
        this.componentName = componentName.replace('/', '.');
        this.checkComponent = checkComponent;
    }

    @Override
    public ClassDefinition load() {
        ClassLoader definingLoader = loader;
        if (checkComponent && !isPrimitive(componentName)) {
            ClassDefinitionCache cache = ClassDefinitionCache.peekInstance();
            if (cache != null) {
                String base = componentName;
                while (base.endsWith("[]")) {
                    base = base.substring(0, base.length() - 2);
                }
                if (isPrimitive(base)) {
                    definingLoader = null;
                } else {
                    ClassDefinition component = cache.findDefinition(base, loader);
                    if (component == null || component.isMissing()) {
                        return null;
                    }
                    definingLoader = component.getClassLoader();
                }
            }
        }
        return describeArray(componentName, isPrimitive(componentName) ? null : definingLoader);
    }

    static ClassDefinition describeArray(String componentName, ClassLoader loader) {
        ClassDefinition d = new ClassDefinition(componentName + "[]", "java.lang.Object",
                new String[] {"java.lang.Cloneable", "java.io.Serializable"},
                Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_ABSTRACT, null, loader);
        d.setMethods(new java.util.HashSet<String>());
        return d;
    }

    private static boolean isPrimitive(String name) {
        switch (name) {
            case "boolean": case "byte": case "char": case "short": case "int": case "long": case "float":
            case "double":
                return true;
            default:
                return false;
        }
    }
}
