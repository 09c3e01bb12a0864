package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.controller.api.dto.jmx.MBeanExecuteOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationResult;

import java.util.Set;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Invokes an MBean operation that the controller asked for, on the servers of the MBean's domain, converting the
 * string parameter values to the declared parameter types.
 */
class MBeanManager implements Callable<MBeanOperationResult> {

    private final JmxTransientOperations operations;
    private final MBeanExecuteOperation request;

    MBeanManager(JmxTransientOperations operations, MBeanExecuteOperation request) {
        this.operations = operations;
        this.request = request;
    }

    @SuppressWarnings("unchecked")
    public MBeanOperationResult call() throws Exception {
        ObjectName name = new ObjectName(request.getObjectName());
        String[] types = request.getParameterTypes() != null ? request.getParameterTypes() : JmxTransientOperations.getEmptyStringArray();
        String[] values = request.getParameterValues() != null ? request.getParameterValues() : JmxTransientOperations.getEmptyStringArray();
        Object[] params = types.length == 0 ? JmxTransientOperations.getEmptyObjectArray() : new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            params[i] = convert(types[i], i < values.length ? values[i] : null);
        }
        Set<MBeanServer> servers = JmxTransientOperations.lookupServers(operations, name.getDomain());
        for (MBeanServer server : servers) {
            if (server.isRegistered(name)) {
                Object result = server.invoke(name, request.getOperationName(), params, types);
                return new MBeanOperationResult(false, String.valueOf(result));
            }
        }
        return new MBeanOperationResult(true, "MBean not found: " + name);
    }

    static Object convert(String type, String value) {
        if (value == null) {
            return null;
        }
        if ("int".equals(type) || Integer.class.getName().equals(type)) {
            return Integer.valueOf(value.trim());
        }
        if ("long".equals(type) || Long.class.getName().equals(type)) {
            return Long.valueOf(value.trim());
        }
        if ("boolean".equals(type) || Boolean.class.getName().equals(type)) {
            return Boolean.valueOf(value.trim());
        }
        if ("double".equals(type) || Double.class.getName().equals(type)) {
            return Double.valueOf(value.trim());
        }
        if ("float".equals(type) || Float.class.getName().equals(type)) {
            return Float.valueOf(value.trim());
        }
        if ("short".equals(type) || Short.class.getName().equals(type)) {
            return Short.valueOf(value.trim());
        }
        if ("byte".equals(type) || Byte.class.getName().equals(type)) {
            return Byte.valueOf(value.trim());
        }
        if (("char".equals(type) || Character.class.getName().equals(type)) && value.length() > 0) {
            return Character.valueOf(value.charAt(0));
        }
        return value;
    }
}
