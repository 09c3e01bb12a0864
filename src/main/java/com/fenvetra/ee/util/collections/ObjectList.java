package com.fenvetra.ee.util.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ObjectList<E> extends Vector<E> implements ElementQueue<E> {
    public ObjectList() {
        super();
    }

    public synchronized List<E> items() {
        return new ArrayList<E>(this);
    }
}
