package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.Opcodes;

/**
 * Describes an array class from the dotted name of its component type; arrays extend java.lang.Object and
 * implement Cloneable and Serializable, and are defined by the loader of their component type.
 */
public class ArrayDescriptorLoader extends ClassDescriptorLoader {

    private final String componentName;
    private final boolean checkComponent;

    public ArrayDescriptorLoader(String componentName, ClassLoader loader) {
        this(componentName, loader, false);
    }

    public ArrayDescriptorLoader(String componentName, ClassLoader loader, boolean checkComponent) {
        super(componentName + "[]", loader);
        this.componentName = componentName.replace('/', '.');
        this.checkComponent = checkComponent;
    }

    @Override
    public ClassDescriptor load() {
        ClassLoader definingLoader = classLoader;
        if (checkComponent && !isPrimitive(componentName)) {
            ClassDescriptorCache cache = ClassDescriptorCache.getExistingInstance();
            if (cache != null) {
                String base = componentName;
                while (base.endsWith("[]")) {
                    base = base.substring(0, base.length() - 2);
                }
                if (isPrimitive(base)) {
                    definingLoader = null;
                } else {
                    ClassDescriptor component = cache.resolveDescriptor(base, classLoader);
                    if (component == null || component.isPlaceholder()) {
                        return null;
                    }
                    definingLoader = component.getClassLoader();
                }
            }
        }
        return describeArray(componentName, isPrimitive(componentName) ? null : definingLoader);
    }

    static ClassDescriptor describeArray(String componentName, ClassLoader loader) {
        ClassDescriptor d = new ClassDescriptor(componentName + "[]", "java.lang.Object",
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
