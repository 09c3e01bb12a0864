package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class XmlJavaBindingConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String bindingClassName;
    private String[] chainedGetter;

    public XmlJavaBindingConfig() {
    }

    public XmlJavaBindingConfig(String bindingClassName, String[] chainedGetter) {
        this.bindingClassName = bindingClassName;
        this.chainedGetter = chainedGetter;
    }

    public String getBindingClassName() {
        return this.bindingClassName;
    }

    public void setBindingClassName(String bindingClassName) {
        this.bindingClassName = bindingClassName;
    }

    public String[] getChainedGetter() {
        return this.chainedGetter;
    }

    public void setChainedGetter(String[] chainedGetter) {
        this.chainedGetter = chainedGetter;
    }

    @Override
    public String toString() {
        return this.bindingClassName + (this.chainedGetter == null ? "" : java.util.Arrays.toString(this.chainedGetter));
    }
}
