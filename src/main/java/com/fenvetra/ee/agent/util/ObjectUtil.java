package com.fenvetra.ee.agent.util;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    public static boolean isTrackable(Object object) {
        return object != null && !(object instanceof CharSequence) && !(object instanceof Number)
                && !(object instanceof Boolean) && !(object instanceof Character) && !(object instanceof Class)
                && !(object instanceof Enum);
    }
}
