package com.fenvetra.ee.util.javaspecific;

import java.util.Iterator;

public interface MapIterator<E> extends Iterator<E> {
}
