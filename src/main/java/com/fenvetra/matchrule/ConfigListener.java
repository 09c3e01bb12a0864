package com.fenvetra.matchrule;

public interface ConfigListener extends com.fenvetra.ee.agent.commonservices.ConfigListener {
}
