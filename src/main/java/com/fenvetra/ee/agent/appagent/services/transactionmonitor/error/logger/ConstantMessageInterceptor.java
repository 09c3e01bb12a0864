/*
 * Supplies one fixed level string for every call, whatever the target, method name or arguments
 * are, and leaves all other extraction to LogMessageExtractor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

public class ConstantMessageInterceptor
        extends LogMessageExtractor
{
    private final static String message = "".intern();

    @Override
    protected String resolveLevel(Object o, String klassName, String m, Object[] args, int flags)
    {
        return message;
    }
}
