package com.fenvetra.ee.util.collections;

import java.util.List;

public interface ElementQueue<E> extends List<E> {
}
