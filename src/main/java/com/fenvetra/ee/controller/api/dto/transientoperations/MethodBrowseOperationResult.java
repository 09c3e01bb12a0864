package com.fenvetra.ee.controller.api.dto.transientoperations;

public class MethodBrowseOperationResult implements ITransientOperationResult {
    private static final long serialVersionUID = 1L;
    private MethodBrowseInfo[] methodsInfo;

    public void setMethodsInfo(MethodBrowseInfo[] methodsInfo) {
        this.methodsInfo = methodsInfo;
    }
}
