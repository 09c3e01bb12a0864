package com.fenvetra.ee.util.javaspecific;

public class ConcurrentSetWrapper<E> extends ConcurrentSet<E> {
}
