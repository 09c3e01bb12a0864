package com.fenvetra.ee.util.javaspecific;

import java.util.Iterator;

public interface CacheIterator<E> extends Iterator<E> {
}
