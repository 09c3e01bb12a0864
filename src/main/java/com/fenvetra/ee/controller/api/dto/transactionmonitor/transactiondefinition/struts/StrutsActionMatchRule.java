package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class StrutsActionMatchRule extends IMatchPointRule {
    private static final long serialVersionUID = 1L;
    private StringMatch actionClassName;
    private StringMatch actionName;
    private StringMatch methodName;

    public StringMatch getActionClassName() {
        return this.actionClassName;
    }

    public StringMatch getActionName() {
        return this.actionName;
    }

    public StringMatch getMethodName() {
        return this.methodName;
    }
}
