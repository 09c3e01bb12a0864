package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class MethodBrowseInfo implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private int paramLength;
    private String[] params;
    private String returnType;
    private boolean abstractMethod;
    private boolean finalMethod;
    private boolean nativeMethod;
    private boolean staticMethod;
    private boolean synchronizedMethod;
    private boolean privateMethod;
    private boolean protectedMethod;
    private boolean publicMethod;
    private boolean instrumented;
    private String interceptorDescription;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParamLength(int paramLength) {
        this.paramLength = paramLength;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public void setAbstractMethod(boolean abstractMethod) {
        this.abstractMethod = abstractMethod;
    }

    public void setFinalMethod(boolean finalMethod) {
        this.finalMethod = finalMethod;
    }

    public void setNativeMethod(boolean nativeMethod) {
        this.nativeMethod = nativeMethod;
    }

    public void setStaticMethod(boolean staticMethod) {
        this.staticMethod = staticMethod;
    }

    public void setSynchronizedMethod(boolean synchronizedMethod) {
        this.synchronizedMethod = synchronizedMethod;
    }

    public void setPrivateMethod(boolean privateMethod) {
        this.privateMethod = privateMethod;
    }

    public void setProtectedMethod(boolean protectedMethod) {
        this.protectedMethod = protectedMethod;
    }

    public void setPublicMethod(boolean publicMethod) {
        this.publicMethod = publicMethod;
    }

    public void setInstrumented(boolean instrumented) {
        this.instrumented = instrumented;
    }

    public void setInterceptorDescription(String interceptorDescription) {
        this.interceptorDescription = interceptorDescription;
    }
}
