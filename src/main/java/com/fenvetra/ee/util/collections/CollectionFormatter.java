package com.fenvetra.ee.util.collections;

import java.util.Collection;
import java.util.Iterator;

public final class CollectionFormatter {
    private CollectionFormatter() {
    }

    public static String format(Collection<?> values, int maxElements) {
        if (values == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        Iterator<?> it = values.iterator();
        for (int i = 0; it.hasNext(); i++) {
            if (i == maxElements) {
                sb.append(", ...");
                break;
            }
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(it.next());
        }
        return sb.append(']').toString();
    }
}
