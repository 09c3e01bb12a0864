package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Where a correlation value is read from or written to on an object: a method
 * path or a field, with the type of the value and, for maps, the key and its
 * type. The static switches select how correlation and exit call results are
 * handled.
 */
public class RuntimeFlags {
    public static volatile boolean aggressiveCorrelationEnabled;
    public static volatile boolean singleResult;

    private final String methodPath;
    private final String fieldName;
    private final Class<?> valueType;
    private final Class<?> keyType;
    private final String keyValue;

    public RuntimeFlags(String methodPath, String fieldName, Class<?> valueType, Class<?> keyType, String keyValue) {
        this.methodPath = methodPath;
        this.fieldName = fieldName;
        this.valueType = valueType;
        this.keyType = keyType;
        this.keyValue = keyValue;
    }

    public String getMethodPath() {
        return methodPath;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Class<?> getValueType() {
        return valueType;
    }

    public Class<?> getKeyType() {
        return keyType;
    }

    public String getKeyValue() {
        return keyValue;
    }

    private volatile String dataKey;
    private volatile boolean keepTransactionAlive;
    private volatile String className;
    private volatile String methodName;
    private volatile Class<?> accessorType = String.class;
    private volatile String arguments;

    public String getDataKey() {
        return dataKey;
    }

    public boolean isKeepTransactionAlive() {
        return keepTransactionAlive;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?> getAccessorType() {
        return accessorType;
    }

    public String getArguments() {
        return arguments;
    }
}
