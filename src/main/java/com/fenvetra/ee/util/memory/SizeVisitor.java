package com.fenvetra.ee.util.memory;

public interface SizeVisitor {
    void visit(Object object, long size);
}
