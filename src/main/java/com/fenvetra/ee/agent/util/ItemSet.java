package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.ConcurrentSet;

public class ItemSet<E> extends ConcurrentSet<E> {
}
