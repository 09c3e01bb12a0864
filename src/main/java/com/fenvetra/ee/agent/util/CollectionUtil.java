package com.fenvetra.ee.agent.util;

public class CollectionUtil extends com.fenvetra.ee.util.collections.CollectionUtil {
    protected CollectionUtil() {
    }
}
