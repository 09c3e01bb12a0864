package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class XmlJavaBindingConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String bindingClassName;
    private String[] chainedGetter;

    public XmlJavaBindingConfig() {
    }

    public String getBindingClassName() {
        return this.bindingClassName;
    }

    public String[] getChainedGetter() {
        return this.chainedGetter;
    }

    @Override
    public String toString() {
        return this.bindingClassName + (this.chainedGetter == null ? "" : java.util.Arrays.toString(this.chainedGetter));
    }
}
