package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a method via its class name, method name and list of parameter names (as
 * strings).
 *
 */
public class MethodDescriptor {
    private String className;
    private String methodName;
    private List<String> parameters = new ArrayList<String>();

    /**
     * Method name used when none is given.
     */
    private static String defaultMethodName = "".intern();

    /**
     * 
     * @param className The name of the class that declares the method.
     * @param methodName The name of the method.
     */
    public MethodDescriptor(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    /**
     * 
     * @param className The name of the class that declares the method.
     * @param methodName The name of the method
     * @param parameters The array of parameter names contained in the method,
     * e.g., java.lang.Integer.
     */
    public MethodDescriptor (String className, String methodName, String[] parameters) {
        this.className = className;
        this.methodName = methodName;
        for (String name: parameters) {
            addParameter(name);
        }
    }

    /**
     * 
     * @param className The name of the class that declares the method.
     * @param methodName The name of the method.
     * @param parameters The list of parameter names contained in the method,
     * e.g., java.lang.Integer.
     */
    public MethodDescriptor(String className, String methodName, List<String> parameters) {
        this.className = className;
        this.methodName = methodName;
        this.parameters = parameters;
    }

    /**
     * 
     * @param className The name of the class that declares the method.
     * @param parameters The array of parameter names contained in the method,
     * e.g., java.lang.Integer.
     */
    public MethodDescriptor (String className, String[] parameters) {
        this.className = className;
        this.methodName = defaultMethodName;
        for (String name: parameters) {
            addParameter(name);
        }
    }

    /**
     * 
     * @param className The name of the class that declares the method.
     * @param parameters The list of parameter names contained in the method,
     * e.g., java.lang.Integer.
     */
    public MethodDescriptor(String className, List<String> parameters) {
        this.className = className;
        this.methodName = defaultMethodName;
        this.parameters = parameters;
    }

    /**
     * Adds a parameter.
     */
    public void addParameter(String parameter) {
        parameters.add(parameter);
    }

    public void addParameterType(String parameterType) {
        addParameter(parameterType);
    }

    public void addConstraint(String parameterType) {
        addParameter(parameterType);
    }

    public String getClassName() {
        return className;
    }
    public String getMethodName() {
        return methodName;
    }
    public List<String> getParameters() {
        return parameters;
    }

}
