package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;

import java.security.PrivilegedAction;

final class DispatchAction implements PrivilegedAction<Object> {
    private IFastMethodInterceptor interceptor;
    private int fmid;
    private int tid;
    private Object invokee;
    private String className;
    private String methodName;
    private Object[] args;
    private Object beginState;
    private Object endState;
    private Throwable thrown;
    private boolean end;

    void prepare(IFastMethodInterceptor interceptor, int fmid, int tid, Object invokee, String className,
                 String methodName, Object[] args) {
        set(interceptor, fmid, tid, invokee, className, methodName, args);
        this.beginState = null;
        this.endState = null;
        this.thrown = null;
        this.end = false;
    }

    void prepare(IFastMethodInterceptor interceptor, int fmid, int tid, Object invokee, String className,
                 String methodName, Object[] args, Object beginState, Object endState, Throwable thrown) {
        set(interceptor, fmid, tid, invokee, className, methodName, args);
        this.beginState = beginState;
        this.endState = endState;
        this.thrown = thrown;
        this.end = true;
    }

    private void set(IFastMethodInterceptor interceptor, int fmid, int tid, Object invokee, String className,
                     String methodName, Object[] args) {
        this.interceptor = interceptor;
        this.fmid = fmid;
        this.tid = tid;
        this.invokee = invokee;
        this.className = className;
        this.methodName = methodName;
        this.args = args;
    }

    public Object run() {
        try {
            if (end) {
                interceptor.onMethodEnd(beginState, invokee, className, methodName, args, thrown, endState, tid);
                return null;
            }
            return interceptor.onMethodBegin(invokee, className, methodName, args, tid);
        } finally {
            interceptor = null;
            invokee = null;
            args = null;
            beginState = null;
            endState = null;
            thrown = null;
        }
    }
}
