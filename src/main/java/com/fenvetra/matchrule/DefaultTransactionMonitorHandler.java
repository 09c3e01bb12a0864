package com.fenvetra.matchrule;

public class DefaultTransactionMonitorHandler extends DefaultEntryPointDetector {
}
