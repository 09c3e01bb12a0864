package com.fenvetra.ee.agent.util.reflect;

import java.lang.reflect.Field;

public interface FieldSearchFilter {
    boolean accept(Field field);
}
