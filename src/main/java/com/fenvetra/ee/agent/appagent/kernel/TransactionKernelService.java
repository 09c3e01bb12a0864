package com.fenvetra.ee.agent.appagent.kernel;

public abstract class TransactionKernelService extends BaseKernelService {
}
