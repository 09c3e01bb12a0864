package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class BaseMethodInterceptorDelegatorImpl {

    public enum CallType {
        METHOD_BEGIN,
        METHOD_END
    }

    private static final Logger logger = Logger.getLogger(BaseMethodInterceptorDelegatorImpl.class.getName());
    private static final int MAX_WARNINGS = 100;

    protected volatile boolean agentDisabled;
    protected volatile boolean interceptorsSuspended;
    protected volatile boolean privilegedDispatch = System.getSecurityManager() != null;
    protected volatile CallTimingHook callTimingHook;

    private volatile int warningCount;

    public final void setInterceptorsSuspended(boolean suspended) {
        this.interceptorsSuspended = suspended;
    }

    protected final void safeWarn(String message, Throwable t) {
        try {
            if (warningCount++ < MAX_WARNINGS) {
                if (t != null) {
                    logger.warn(message, t);
                } else {
                    logger.warn(message);
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug(message, t);
            }
        } catch (Throwable ignored) {
        }
    }
}
