package com.fenvetra.matchrule;

public interface ConfigProcessor {
}
