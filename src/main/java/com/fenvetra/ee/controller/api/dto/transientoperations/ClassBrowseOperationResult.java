package com.fenvetra.ee.controller.api.dto.transientoperations;

public class ClassBrowseOperationResult implements ITransientOperationResult {
    private static final long serialVersionUID = 1L;
    private ClassBrowseInfo[] classesInfo;

    public void setClassesInfo(ClassBrowseInfo[] classesInfo) {
        this.classesInfo = classesInfo;
    }
}
