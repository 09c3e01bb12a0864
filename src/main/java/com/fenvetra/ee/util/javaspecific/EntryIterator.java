package com.fenvetra.ee.util.javaspecific;

import java.util.Iterator;

public interface EntryIterator<E> extends Iterator<E> {
}
