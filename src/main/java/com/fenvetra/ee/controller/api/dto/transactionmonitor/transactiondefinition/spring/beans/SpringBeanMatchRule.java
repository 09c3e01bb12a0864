package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class SpringBeanMatchRule extends IMatchPointRule {
    private static final long serialVersionUID = 1L;
    private StringMatch beanID;
    private StringMatch className;
    private StringMatch businessIntf;
    private StringMatch extendsFromClass;
    private StringMatch[] methodMatchData;

    public StringMatch getBeanID() {
        return this.beanID;
    }

    public StringMatch getClassName() {
        return this.className;
    }

    public StringMatch getBusinessIntf() {
        return this.businessIntf;
    }

    public StringMatch getExtendsFromClass() {
        return this.extendsFromClass;
    }

    public StringMatch[] getMethodMatchData() {
        return this.methodMatchData;
    }

}
