package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The class loader types that tell, through a flag of their own, whether their classes may be looked at yet
 * (loaders of containers that attach their classes late). A loader is of such a type when its class or one of
 * its super classes is registered here by name. Names can also be given, comma separated, in the system
 * property {@value #PROPERTY}.
 */
public final class AttachableLoaders {

    public static final String PROPERTY = "fenvetra.bci.attachable.loaders";

    private static final Set<String> TYPES = new CopyOnWriteArraySet<String>();

    static {
        String configured = System.getProperty(PROPERTY);
        if (configured != null) {
            for (String name : configured.split(",")) {
                if (!name.trim().isEmpty()) {
                    TYPES.add(name.trim());
                }
            }
        }
    }

    private AttachableLoaders() {
    }

    public static boolean isAttachableLoaderType(Class<?> loaderClass) {
        if (TYPES.isEmpty()) {
            return false;
        }
        for (Class<?> c = loaderClass; c != null; c = c.getSuperclass()) {
            if (TYPES.contains(c.getName())) {
                return true;
            }
        }
        return false;
    }
}
