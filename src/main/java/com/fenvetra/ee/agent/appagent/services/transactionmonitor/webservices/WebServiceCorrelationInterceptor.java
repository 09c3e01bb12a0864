/*
 * Web service exit-point interceptor that sends a correlation header through a binding object it
 * reaches by reflection. createCallState returns null, so no call state is made, when monitoring
 * is on and the invoked object already yields an operation name or service info; otherwise the
 * parent decides. onMethodBegin calls the parent first and then reads the inherited exitCall. It
 * walks from a field of the invoked object to a binding provider and then to a service info
 * object, and writes the header built from exitCall into that object and, if present, into a
 * nested entry. createDetails and createExitCallFor wrap the invoked object for the parent class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceCorrelationInterceptor extends WebServiceExitPoint
{

    private static final String name;
    private static final String description;
    private static final Logger log;
    private static final String lookupArgs[];
    private static final String clearArgs[];
    /**
     * Taken once from TransactionMonitorService when the interceptor is constructed. Only its
     * monitoring flag is read here.
     */
    private final AgentContext transactionContext;
    /**
     * Builder owned by this instance that turns the current exit call into the header value.
     */
    private final CorrelationHeaderBuilder2 exitCallIdGenerator = new CorrelationHeaderBuilder2();
    /**
     * Table filled by the static block. Indexes 0 to 10 serve as log messages and as reflective
     * member names and keys.
     */
    private static final String strings[];

    public WebServiceCorrelationInterceptor()
    {
        transactionContext = TransactionMonitorService.getTransactionMonitor();
    }

    @Override
    protected ExitCallContext createCallState(MethodExecutionEnvironment env)
    {
        // Suppression applies only while monitoring is enabled. With monitoring off, or with a
        // null target, the parent always builds the state.
        if(transactionContext.isMonitoringEnabled())
        {
            Object target = env.getInvokedObject();
            if(target != null)
            {
                String operationName = ReflectiveInvoker.invokeStringGetter(target);
                Object svcInfo = ReflectiveInvoker.invokeObjectGetter(target);
                // If either value is present, no call state is created and null is returned.
                if(StringUtils.isNotEmpty(operationName) || svcInfo != null)
                {
                    return null;
                }
            }
        }
        return super.createCallState(env);
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment env)
    {
        // The parent call comes first because the checks below read the inherited exitCall after
        // it returns.
        super.onMethodBegin(env);
        Object invokedObject = env.getInvokedObject();
        // With no exit call or no correlation there is nothing to send, so the method logs at
        // debug level and leaves the request untouched.
        if(exitCall == null || exitCall.getCorrelation() == null)
        {
            log.debug(strings[3]);
            return;
        }
        if(invokedObject == null)
        {
            log.warn(strings[2]);
            return;
        }
        // Any reflective failure in this block surfaces as ReflectionException2 and ends in the
        // catch below. It never reaches the intercepted call.
        try
        {
            Object bindingProvider = ReflectionHelper.getFieldValueChecked(invokedObject, strings[10], true);
            if(bindingProvider == null)
            {
                log.warn(strings[6]);
                return;
            }
            Object serviceInfo = ReflectionHelper.invokeMethodChecked(bindingProvider, strings[1], ReflectUtil.STRING_TYPES, lookupArgs);
            if(serviceInfo == null)
            {
                log.warn(strings[0]);
                return;
            }
            // A missing nested entry is only logged at debug level. The header is still written to
            // serviceInfo.
            Object first = ReflectiveWebServiceInfo.lookup(serviceInfo, strings[8]);
            if(first == null)
            {
                log.debug(strings[9]);
            }
            String headerValue = exitCallIdGenerator.buildHeader(exitCall);
            // A null or empty header writes nothing, but the nested entry is still cleared below
            // when it exists.
            if(StringUtils.isNotEmpty(headerValue))
            {
                ReflectiveWebServiceInfo.assign(serviceInfo, strings[4], headerValue);
                if(first != null)
                {
                    ReflectiveWebServiceInfo.assign(first, strings[4], headerValue);
                }
            }
            if(first != null)
            {
                // clearArgs holds a single element, strings[8], the same key used for the lookup
                // of first.
                ReflectionHelper.invokeMethodChecked(serviceInfo, strings[7], ReflectUtil.STRING_TYPES, clearArgs);
            }
        }
        catch(ReflectionException2 ex)
        {
            // Silent failures are dropped without logging, and the others log a warning. In both
            // cases the method returns normally.
            if(!ex.isSilent())
            {
                log.warn(strings[5], ex);
            }
        }
    }

    @Override
    protected WebServiceCallInfo createDetails(MethodExecutionEnvironment environment)
    {
        Object invokedObject = environment.getInvokedObject();
        // A null invoked object yields null details rather than a wrapper around null.
        if(invokedObject == null)
        {
            return null;
        } else
        {
            return new ServiceEndpointInfo(invokedObject);
        }
    }

    @Override
    protected ExitCall createExitCallFor(MethodExecutionEnvironment environment, WebServiceCallInfo callDetails)
    {
        // A new exit call object is built for every intercepted call from this environment and the
        // given details.
        return new WebServiceTargetInterceptorB(environment, callDetails);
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

    private static char[] scrambleXor(String s)
    {
        char c[] = s.toCharArray();
        // Only a one-character input is changed here, by XOR with 2. Longer inputs pass unchanged
        // to unscrambleXor.
        if(c.length == 1)
        {
            c[0] ^= 2;
        }
        return c;
    }

    private static String unscrambleXor(char c[])
    {
        int i = 0;
        for(int length = c.length; i < length; i++)
        {
            char priKey = '\002';
            // The key repeats every five characters. Index 6 (6 % 5 = 1) uses 'Z'. Every case
            // overwrites the initial value.
            switch(i % 5)
            {
            case 0: // '\0'
                priKey = '\036';
                break;

            case 3: // '\003'
                priKey = '\162';
                break;

            case 4: // '\004'
                priKey = '\002';
                break;

            case 1: // '\001'
                priKey = 'Z';
                break;

            case 2: // '\002'
                priKey = 'n';
                break;
            }
            c[i] = (char)(c[i] ^ priKey);
        }

        return (new String(c)).intern();
    }

    static 
    {
        // Eleven slots, matching indexes 0 to 10 read in onMethodBegin.
        String s[] = new String[11];
        description = unscrambleXor(scrambleXor(""));
        name = unscrambleXor(scrambleXor(""));
        s[0] = unscrambleXor(scrambleXor(""));
        s[1] = unscrambleXor(scrambleXor(""));
        s[2] = unscrambleXor(scrambleXor(""));
        s[3] = unscrambleXor(scrambleXor(""));
        s[4] = unscrambleXor(scrambleXor(""));
        s[5] = unscrambleXor(scrambleXor(""));
        s[6] = unscrambleXor(scrambleXor(""));
        s[7] = unscrambleXor(scrambleXor(""));
        s[8] = unscrambleXor(scrambleXor(""));
        s[9] = unscrambleXor(scrambleXor(""));
        s[10] = unscrambleXor(scrambleXor(""));
        strings = s;
        log = Logger.getLogger(unscrambleXor(scrambleXor("")));
        lookupArgs = (new String[] {
            unscrambleXor(scrambleXor(""))
        });
        // This must stay after strings is assigned, because a blank final field cannot be read
        // before it is set.
        clearArgs = (new String[] {
            strings[8]
        });
    }
}
