package com.fenvetra.ee.util.javaspecific;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class SafeIterator<E> implements KeyIterator<E>, MapIterator<E>, SimpleIterator<E>, CacheIterator<E>, EntryIterator<E> {
    private final Collection<E> source;
    private final Iterator<E> snapshot;
    private E current;
    private boolean hasCurrent;

    public SafeIterator(Collection<E> source) {
        this.source = source;
        this.snapshot = new ArrayList<E>(source).iterator();
    }

    public boolean hasNext() {
        return snapshot.hasNext();
    }

    public E next() {
        if (!snapshot.hasNext()) {
            throw new NoSuchElementException();
        }
        current = snapshot.next();
        hasCurrent = true;
        return current;
    }

    public void remove() {
        if (!hasCurrent) {
            throw new IllegalStateException();
        }
        removeElement(current);
        hasCurrent = false;
    }

    protected void removeElement(E element) {
        source.remove(element);
    }
}
