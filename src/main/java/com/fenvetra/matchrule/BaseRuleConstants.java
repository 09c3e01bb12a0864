package com.fenvetra.matchrule;

public abstract class BaseRuleConstants {
}
