/*
 * Exit call interceptor for ESB calls that reports one fixed identity for every call, whatever the
 * invoked method or its arguments. onInvocation stores that identity as the resolved name on the
 * exit call context and passes it on to the parent's processExitCall. buildDisplayName returns the
 * same identity, and collectParameters maps identityKey to it. The parameter-name and formatting
 * hooks only trace and return null. Both identity strings are static and are fixed once at class
 * load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class EsbExitCall extends AbstractExitCallInterceptor {

    /**
     * Constant identity used as the resolved name, the display name and the single property value.
     */
    private static final String esbIdentity;
    private static final String identityKey;
    private static final Logger LOG = Logger.getLogger(toXorString(decodeChars("")));
    private static final String[] strings = {
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars(""))
    };

    @Override
    public String[] getParameterNames() {
        // Only traces; the null return means this interceptor supplies no parameter names.
        if (LOG.isTraceEnabled()) {
            LOG.trace(strings[1]);
        }
        return null;
    }

    @Override
    public String formatParameter(
            final BackendNamingStrategy backendNamingStrategy,
            final ExitCallContext exitCallContext,
            final Object parameter
    ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(strings[2]);
        }
        // No per-parameter formatting is done; every parameter formats to null.
        return null;
    }

    @Override
    public String formatName(
            final ExitCallContext exitCallContext,
            final Object req
    ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(strings[0]);
        }

        // Names are not built from the request; the identity reaches the exit call through
        // onInvocation and buildDisplayName instead.
        return null;
    }

    @Override
    public void onInvocation(
            final Object invoked,
            final String className,
            final String methodName,
            final Object[] params,
            final Throwable thrown,
            final Object returnValue,
            final TransactionContext txContext,
            final ExitCallContext exitCallContext
    ) {
        ((CustomExitPointCall) exitCallContext).setResolvedName(esbIdentity);

        // The context is cast to CustomExitPointCall just above, so a context of another type
        // throws ClassCastException before processExitCall runs; the resolved name is set before
        // this call.
        super.processExitCall(invoked, className, methodName, params, thrown, returnValue, exitCallContext, esbIdentity);
    }

    @Override
    protected String buildDisplayName(
            final Object invoked,
            final String className,
            final String methodName,
            final Object[] params,
            final Throwable thr,
            final Object retVal,
            final ExitCallContext state,
            Map<String, String> properties,
            Map<String, String> propertyValues
    ) {
        // Every argument is ignored, and the display name is always the identity.
        return esbIdentity;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.ESB;
    }

    @Override
    protected Map<String, String> collectParameters(
            final Object args,
            final String className,
            final String methodName,
            final Object[] formalParams,
            final Throwable tx,
            final Object methodArgs,
            final ExitCallContext state
    ) throws Exception {
        // A fresh map on each call holding one entry, identityKey to the identity, regardless of
        // the arguments.
        final Map<String, String> m = new HashMap<String, String>();

        m.put(identityKey, esbIdentity);

        return m;
    }

    private static char[] decodeChars(
            final String s
    ) {
        final char[] c = s.toCharArray();
        // A one-character input is altered here before toXorString; other lengths pass through
        // unchanged.
        if (c.length == 1) {
            c[0] ^= ':';
        }
        return c;
    }

    private static String toXorString(
            final char[] c
    ) {
        // Changes the array in place with a key that repeats every five positions, then interns
        // the result.
        for (int i = 0, len = c.length; len > i; i++) {
            c[i] = (char) (c[i] ^ (i % 5 == 0 ? 112 : i % 5 == 1 ? 112 : i % 5 == 2 ? 33 : i % 5 == 3 ? 32 : ':'));
        }
        return new String(c).intern();
    }

    static {
        // The same transformation as toXorString, done inline so esbIdentity is set while the
        // class loads.
        String s = "";
        final char[] c = s.toCharArray();

        final int l = c.length;
        for (int i = 0; l > i; i++) {
            c[i] = (char) (c[i] ^ (i % 5 == 0 ? 112 : i % 5 == 1 ? 112 : i % 5 == 2 ? 33 : i % 5 == 3 ? 32 : ':'));
        }
        s = new String(c).intern();

        esbIdentity = s;
    }

    static {
        String s = "";
        final char[] c = s.toCharArray();

        final int l = c.length;
        for (int i = 0; l > i; i++) {
            c[i] = (char) (c[i] ^ (i % 5 == 0 ? 112 : i % 5 == 1 ? 112 : i % 5 == 2 ? 33 : i % 5 == 3 ? 32 : ':'));
        }
        s = new String(c).intern();

        identityKey = s;
    }


}
