package com.fenvetra.ee.util.javaspecific;

import java.util.Iterator;

public interface SimpleIterator<E> extends Iterator<E> {
}
