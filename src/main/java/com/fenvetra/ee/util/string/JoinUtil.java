package com.fenvetra.ee.util.string;

import java.util.Collection;
import java.util.List;

public final class JoinUtil {
    private JoinUtil() {
    }

    public static String join(Collection<String> values, char delimiter) {
        return StringUtil.joinCollection(values, delimiter);
    }

    public static String joinRange(List<String> values, int start, int end, char delimiter) {
        return StringUtil.joinRange(values, start, end, delimiter);
    }
}
