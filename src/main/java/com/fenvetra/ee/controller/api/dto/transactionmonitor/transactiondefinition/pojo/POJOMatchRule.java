package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class POJOMatchRule extends IMatchPointRule {
    private static final long serialVersionUID = 1L;
    private POJOMatchType matchClassType = POJOMatchType.MATCHES_CLASS;
    private StringMatch classMatch;
    private StringMatch[] methodMatch;
    private StringMatch excludes;
    private SplitConfig[] splitConfig;

    public POJOMatchType getMatchClassType() {
        return this.matchClassType;
    }

    public void setMatchClassType(POJOMatchType matchClassType) {
        this.matchClassType = matchClassType;
    }

    public StringMatch getClassMatch() {
        return this.classMatch;
    }

    public void setClassMatch(StringMatch classMatch) {
        this.classMatch = classMatch;
    }

    public StringMatch[] getMethodMatch() {
        return this.methodMatch;
    }

    public void setMethodMatch(StringMatch[] methodMatch) {
        this.methodMatch = methodMatch;
    }

    public StringMatch getExcludes() {
        return this.excludes;
    }

    public void setExcludes(StringMatch excludes) {
        this.excludes = excludes;
    }

    public SplitConfig[] getSplitConfig() {
        return this.splitConfig;
    }

    public void setSplitConfig(SplitConfig[] splitConfig) {
        this.splitConfig = splitConfig;
    }

    @Override
    public String toString() {
        return "POJOMatchRule[" + this.matchClassType + " " + this.classMatch + ", methods="
                + (this.methodMatch == null ? "[]" : java.util.Arrays.toString(this.methodMatch)) + "]";
    }
}
