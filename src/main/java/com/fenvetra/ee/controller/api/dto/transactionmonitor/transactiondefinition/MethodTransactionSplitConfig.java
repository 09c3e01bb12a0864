package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class MethodTransactionSplitConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String className;
    private String methodName;
    private int argumentIndex;
    private int argumentLength;
    private boolean returnType;
    private String[] recursiveGetter;

    public String getClassName() {
        return this.className;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public int getArgumentIndex() {
        return this.argumentIndex;
    }

    public int getArgumentLength() {
        return this.argumentLength;
    }

    public boolean isReturnType() {
        return this.returnType;
    }

    public String[] getRecursiveGetter() {
        return this.recursiveGetter;
    }

    @Override
    public String toString() {
        return this.className + "." + this.methodName + "[" + this.argumentIndex + "/" + this.argumentLength + "]"
                + (this.returnType ? " return" : "") + (this.recursiveGetter == null ? "" : " " + java.util.Arrays.toString(this.recursiveGetter));
    }
}
