/*
 * Logs detailed diagnostics around each intercepted method call, and can also dump descriptions of
 * loaded classes. onMethodBegin writes a block with the current thread, a description of the call,
 * the thread's transaction context if there is one, and a stack trace. It also records startTime.
 * onMethodEnd logs the time elapsed since that startTime and describes the call again, this time
 * with its thrown exception and return value. startTime is the only state the two callbacks share.
 * All message text comes from the strings array, which the static initializer fills before any
 * method runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionContext;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Set;

public class DebugLoggingInterceptor extends AbstractBciInterceptor
{

    /**
     * Seeding startTime here gives onMethodEnd a baseline even if no onMethodBegin has run on this
     * instance yet.
     */
    public DebugLoggingInterceptor()
    {
        startTime = TimeUtil.now();
    }

    @Override
    public int getInterceptorId()
    {
        return FastInterceptorClassRegistry.getDebugInterceptorId();
    }

    /**
     * All three flags return true, which matches onMethodBegin formatting paramValues and
     * onMethodEnd formatting both the parameters and returnValue.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object paramValues[], int transformationId)
    {
        ITransactionContext transactionContext = TransactionMonitorService.getTransactionMonitor().getCurrentContext();
        // startTime is one field per interceptor instance, so every begin, from any thread,
        // replaces the value the next onMethodEnd measures from.
        startTime = TimeUtil.now();
        // The begin block is framed by the strings[2] and strings[3] lines, and most inner lines
        // wrap their value between strings[5] and strings[1].
        log.info(strings[2]);
        log.info((new StringBuilder()).append(strings[5]).append(Thread.currentThread()).append(strings[1]).toString());
        log.info((new StringBuilder()).append(strings[5]).append(MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues)).append(strings[1]).toString());
        // The context is null when the calling thread has no current transaction, and then its
        // line is left out.
        if (transactionContext != null)
        {
            log.info((new StringBuilder()).append(strings[4]).append(transactionContext).append(strings[0]).toString());
        }
        // The stack trace is captured on the calling thread, so it shows the path into the
        // intercepted method.
        log.info((new StringBuilder()).append("\t").append(StackTraceCapture.capture(Thread.currentThread())).toString());
        log.info(strings[3]);
        // onMethodEnd never reads its state argument, so this value carries no data.
        return Boolean.TRUE;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object paramValues[], Throwable thrown, Object returnValue, int transformationId)
    {
        log.info(strings[6]);
        // Elapsed time is the current time minus the last recorded start, e.g. a begin at 1000 and
        // an end at 1250 log 250, in whatever units TimeUtil.now returns.
        log.info((new StringBuilder()).append(strings[8]).append(TimeUtil.now() - startTime).toString());
        // This overload of toString also receives thrown and returnValue, so the end line can show
        // how the call finished.
        log.info((new StringBuilder()).append(strings[5]).append(MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, thrown, returnValue)).append(strings[1]).toString());
        log.info(strings[7]);
    }

    @Override
    public String getName()
    {
        return pluginName;
    }

    @Override
    public String getDescription()
    {
        return pluginDescription;
    }

    // Logs a description of every loaded class matching each of the given names.
    public static void logClasses(InstrumentationContext context, List<String> list)
    {
        boolean singlePass = TransactionMonitor.singlePass;
        for (String name : list)
        {
            // Trimming lets names with surrounding spaces still be matched against the loaded
            // classes.
            String className = name.trim().replace("", "");
            Set loadedClasses = context.getLoadedClasses(className);
            // A null set skips the count and descriptions. An empty set still logs a count of 0
            // but describes nothing.
            if (loadedClasses != null)
            {
                log.info(strings[11] + loadedClasses.size() + strings[10] + className + "");
                for (Class c : (Set<Class>)loadedClasses)
                {
                    StringBuilder builder = new StringBuilder();
                    try
                    {
                        // If describe throws, the error is logged with the class name and whatever
                        // it had already written to builder is still logged on the next line.
                        ReflectionHelper.describe(c, builder);
                    }
                    catch (Throwable throwable)
                    {
                        log.error(strings[9] + className + "", throwable);
                    }
                    log.info(builder.toString());
                    if (singlePass)
                    {
                        break;
                    }
                }
            }
            // The strings[12] line is logged when no set came back, and also after every name when
            // singlePass is on.
            if (loadedClasses == null || singlePass)
            {
                log.info(strings[12] + className + "");
            }
            if (singlePass)
            {
                break;
            }
        }
    }

    private static final String pluginName;
    private static final String pluginDescription;
    long startTime;
    private static Logger log;
    /**
     * Holds 13 decoded message fragments that the logging calls pick by index.
     */
    private static final String strings[];

    /**
     * Each message fragment is decoded before the logger is created, so the strings array is
     * complete before any logging method can use it.
     */
    static
    {
        String as[] = new String[13];
        pluginName = decode(toChars(""));
        pluginDescription = decode(toChars(""));
        as[0] = decode(toChars(""));
        as[1] = decode(toChars(""));
        as[2] = decode(toChars(""));
        as[3] = decode(toChars(""));
        as[4] = decode(toChars(""));
        as[5] = decode(toChars(""));
        as[6] = decode(toChars(""));
        as[7] = decode(toChars(""));
        as[8] = decode(toChars(""));
        as[9] = decode(toChars(""));
        as[10] = decode(toChars(""));
        as[11] = decode(toChars(""));
        as[12] = decode(toChars(""));
        strings = as;
        log = Logger.getLogger(decode(toChars("")));
    }

    private static char[] toChars(String s)
    {
        char ac[] = s.toCharArray();
        // Only single-character inputs get this extra XOR with 8 before decode; longer or empty
        // arrays are passed through unchanged.
        if (ac.length == 1)
        {
            ac[0] ^= 8;
        }
        return ac;
    }

    // Reverses the five-byte repeating XOR mask applied to the stored strings.
    private static String decode(char ac[])
    {
        for (int i = 0; i < ac.length; i++)
        {
            int key;
            // The key cycles every five characters, e.g. index 7 gives 7 % 5 = 2 and is XORed with
            // 88.
            switch (i % 5)
            {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 8;
                    break;
            }
            ac[i] = (char)(ac[i] ^ key);
        }
        return new String(ac).intern();
    }
}
