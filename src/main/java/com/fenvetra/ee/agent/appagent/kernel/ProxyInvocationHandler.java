package com.fenvetra.ee.agent.appagent.kernel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

final class ProxyInvocationHandler implements InvocationHandler {
    private final MBeanServer server;
    private final ObjectName name;

    ProxyInvocationHandler(MBeanServer server, ObjectName name) {
        this.server = server;
        this.name = name;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        int argCount = args == null ? 0 : args.length;
        if (method.getDeclaringClass() == Object.class) {
            if ("toString".equals(methodName)) {
                return "MBean proxy for " + name;
            }
            if ("hashCode".equals(methodName)) {
                return Integer.valueOf(name.hashCode());
            }
            if ("equals".equals(methodName)) {
                return Boolean.valueOf(proxy == args[0]);
            }
        }
        if (argCount == 0 && methodName.startsWith("get") && methodName.length() > 3) {
            return server.getAttribute(name, methodName.substring(3));
        }
        if (argCount == 0 && methodName.startsWith("is") && methodName.length() > 2) {
            return server.getAttribute(name, methodName.substring(2));
        }
        if (argCount == 1 && methodName.startsWith("set") && methodName.length() > 3
                && method.getReturnType() == void.class) {
            server.setAttribute(name, new Attribute(methodName.substring(3), args[0]));
            return null;
        }
        Class<?>[] parameterTypes = method.getParameterTypes();
        String[] signature = new String[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            signature[i] = parameterTypes[i].getName();
        }
        return server.invoke(name, methodName, args, signature);
    }
}
