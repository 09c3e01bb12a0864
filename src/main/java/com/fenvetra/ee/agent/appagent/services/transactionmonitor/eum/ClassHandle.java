package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

class ClassHandle {
    private final Class<?> type;

    ClassHandle(String className, ClassLoader classLoader) throws ClassNotFoundException {
        this.type = Class.forName(className, true, classLoader);
    }

    ReflectiveInvoker newInstance(Class[] parameterTypes, Object... args)
            throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        if (parameterTypes == null) {
            parameterTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                parameterTypes[i] = args[i].getClass();
            }
        }
        Constructor<?> constructor = type.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(true);
        return new ReflectiveInvoker(constructor.newInstance(args));
    }
}
