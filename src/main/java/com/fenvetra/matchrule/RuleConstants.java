package com.fenvetra.matchrule;

/**
 * Adds two interned string constants to those inherited from BaseRuleConstants.
 */
public class RuleConstants extends BaseRuleConstants {

    public static final String firstConstant = "".intern();
    public static final String secondConstant = "".intern();
}
