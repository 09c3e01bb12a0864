package com.fenvetra.ee.util.javaspecific;

import java.util.Iterator;

public interface KeyIterator<E> extends Iterator<E> {
}
