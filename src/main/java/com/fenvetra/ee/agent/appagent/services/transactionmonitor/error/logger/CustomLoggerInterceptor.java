/*
 * Turns calls to user-configured logging methods into error records. For the intercepted method
 * id, it walks the interceptor bindings registered in the transaction monitor's registry. Each
 * binding carries a CustomLoggerConfig, whose definition decides whether the call matches and
 * which parameter holds the error. A Throwable parameter is converted directly, while any other
 * value is formatted to text and passed through a ConstantMessageInterceptor, so text-based errors
 * always get that extractor's fixed level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.util.collections.ObjectFormatter;
import com.fenvetra.ee.util.string.StringUtils;

public class CustomLoggerInterceptor
        extends AbstractErrorInterceptor
{
    private static final String errorText = "".intern();
    private static final String name = "".intern();
    private static final String defaultMessage = "".intern();
    private static final String description = "".intern();
    private static final int interceptorId = Id.CustomLoggerInterceptor.ordinal();
    /**
     * One shared instance serves all calls; it holds no state of its own here, only a constant
     * level.
     */
    private static final ConstantMessageInterceptor stringMessageInterceptor = new ConstantMessageInterceptor();

    @Override
    protected ErrorInfo testLog(InterceptionContext interceptionContext, String methodKey, Object object, String klassName, String methodName, Object[] params, int methodId)
    {
        CustomLoggerDefinition customLoggerDefinition;
        // The bindings are looked up per call by methodId, so configuration changes in the
        // registry take effect on the next intercepted call.
        InterceptorBinding[] interceptorBindings = TransactionMonitorService.getTransactionMonitor().getInterceptorManager().getRegistry().getMethodInterceptors(methodId).getBindings();
        for (int i = 0; i < interceptorBindings.length; i++)
        {
            // Every binding for this method must carry a CustomLoggerConfig: data of another type
            // fails the cast, and null data aborts with IllegalStateException instead of being
            // skipped.
            CustomLoggerConfig config = (CustomLoggerConfig) interceptorBindings[i].getData();
            if (config == null)
            {
                throw new IllegalStateException(errorText);
            }
            customLoggerDefinition = config.getDefinition();
            // Disabled definitions are skipped, except when debugEnabled is set, which evaluates
            // them anyway.
            if (!customLoggerDefinition.isDisable() || debugEnabled)
            {
                if (!MethodDataExtractor.matchesDefinition(customLoggerDefinition.getDefinition(), object, klassName, methodName, params, null, null))
                {
                    continue;
                }
                // The configured index is not range-checked, so an index beyond params throws
                // ArrayIndexOutOfBoundsException.
                Object argObj = params[customLoggerDefinition.getMethodParamExceptionIndex()];
                if (argObj != null)
                {
                    if (argObj instanceof Throwable)
                    {
                        return ErrorInfoBuilder.fromThrowable(interceptionContext, methodKey, (Throwable) argObj, null);
                    }
                    // Text that formats to empty produces no error; the loop then moves on to the
                    // next binding.
                    String argText = ObjectFormatter.format(argObj);
                    if (StringUtils.isNotEmpty(argText))
                    {
                        return stringMessageInterceptor.buildErrorInfo(interceptionContext, argText, methodKey, object, klassName, methodName, params, methodId);
                    }
                }
                // With debugEnabled set, the first matching definition ends the search even if it
                // yielded nothing. Otherwise later bindings still get a chance.
                if (debugEnabled)
                {
                    break;
                }
            }
        }
        // null means no binding matched or produced an error for this call.
        return null;
    }

    @Override
    protected String extractLoggerName(Object o, Object[] args)
    {
        return defaultMessage;
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }
}
