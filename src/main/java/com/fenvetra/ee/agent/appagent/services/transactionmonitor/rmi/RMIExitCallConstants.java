package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

/**
 * Identity properties of an RMI backend.
 */
public enum RMIExitCallConstants {
    HOST,
    PORT,
    URL,
    TARGET
}
