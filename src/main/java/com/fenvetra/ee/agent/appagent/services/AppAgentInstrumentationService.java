/*
 * Connects the JVM Instrumentation API to the agent's BCI engine and to the managed-service
 * lifecycle. The kernel is bound from the service context, transformers are registered through
 * addTransformer2, and loaded classes are retransformed either directly or through a delegate, as
 * the InstrumentationContext service decides. The static retransformDisabled flag, together with
 * AFastMethodInterceptor.toggleState, changes several paths: local retransformation also runs
 * after delegation, a transformer is registered a second time without retransform capability, and
 * applyRules handles only the first pending class. The class also creates the thread-dump log
 * monitor and the deadlock-detecting transaction monitor.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PendingClass;
import com.fenvetra.ee.agent.appagent.services.bciengine.RetransformRequest;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;

public class AppAgentInstrumentationService extends AbstractBciEngine implements ManagedService {
    private static final Logger logger4 = Logger.getLogger(decode(toChars("")));
    /**
     * Holds the ConfigData from the most recent configure call; each call replaces it.
     */
    private ConfigData configuration;
    /**
     * A public static shared by every instance; applyRules can invert it while toggleState is set.
     */
    public static boolean retransformDisabled;

    @Override
    public String getName() {
        return stringTable[0];
    }

    @Override
    public void setServiceContext(ServiceContext context) {
        // Expects the context to also be an AgentKernelSpi; any other ServiceContext raises a
        // ClassCastException here.
        bindKernel((AgentKernelSpi) context);
    }

    @Override
    public void configure(ConfigData configData) throws AgentConfigException {
        this.configuration = configData;
    }

    @Override
    public void start() throws AgentStartException {
    }

    @Override
    protected boolean isExcluded(Class<?> aClass) {
        return getInstrumentation().isModifiableClass(aClass);
    }

    /**
     * Does nothing when the engine is disabled, when no classes are given, or when no
     * InstrumentationContext service exists. Otherwise the classes pass through filterUnsupported,
     * and both the delegate path and the local path use only that result.
     */
    @Override
    public void retransformLoaded(RetransformRequest retransformRequest, Class<?>... classes) throws BciEngineException2 {
        if (logger4.isDebugEnabled()) {
            logger4.debug(stringTable[11]);
        }
        if (!isEnabled()) {
            return;
        }
        if (classes.length == 0) {
            return;
        }

        // Get instr ctx
        InstrumentationContext ic = (InstrumentationContext) getKernelService().getService(InstrumentationContext.class);
        if (ic == null) {
            logger4.warn(stringTable[9]);
            return;
        }
        Class<?>[] filteredClasses = filterUnsupported(classes);

        // With delegation enabled, the delegate retransforms the classes and is flushed. The
        // method stops there unless retransformDisabled is true; in that case retransformClasses2
        // also retransforms the same filtered classes locally.
        if (ic.isDelegationEnabled()) {
            if (logger4.isDebugEnabled()) {
                logger4.debug(stringTable[10]);
            }
            delegate.retransformLoaded(retransformRequest, filteredClasses);
            delegate.flush();
            if (!retransformDisabled){
                return;
            }
        }

        if (logger4.isDebugEnabled()) {
            logger4.debug(stringTable[8]);
        }
        retransformClasses2(retransformRequest, filteredClasses);

        if (logger4.isDebugEnabled()) {
            logger4.debug(stringTable[7] + Arrays.toString(filteredClasses) + "");
        }
    }

    @Override
    public boolean isActive() {
        // msg is assigned only in the catch, so reaching the warning means the Instrumentation
        // call threw; any exception is turned into a false result instead of propagating.
        String msg;
        try {
            return getInstrumentation().isRetransformClassesSupported();
        } catch (Exception e) {
            msg = stringTable[5] + e;
        }
        logger4.warn(msg);
        return false;
    }

    @Override
    public LogMonitorHandler createLogMonitor(AgentLogger systemLogger,
                                              String logName, String loggerName, String logMessageFormat,
                                              String startString, String endString) {
        // The constructor receives endString before startString, the reverse of this method's
        // parameter order; any change to either signature has to keep the two in line.
        return new ThreadDumpMonitor(systemLogger, logName, loggerName,
                logMessageFormat, endString, startString);
    }

    @Override
    public TransactionMonitor createTransactionMonitor(AgentServices agentService,
                                             IConfigurationChannel configChannel, Scheduler sched) {
        // The same detector instance is installed on the global transaction monitor and also
        // returned, so both holders share it.
        DeadlockDetector detector = new DeadlockDetector(agentService, configChannel, sched);
        TransactionMonitorService.getTransactionMonitor().setDeadlockDetector(detector);
        return detector;
    }

    /**
     * When the JVM supports retransformation, the transformer is added as retransform-capable and
     * the engine is enabled. If the flag was set, toggleState is then inverted and the same
     * transformer is added again as not retransform-capable, and the message changes to match. On
     * JVMs without support, the transformer gets only the non-retransform registration and the
     * engine is not enabled here. Either way, the final message is logged and sent as an event.
     */
    @Override
    public void addTransformer2(ClassFileTransformer class1) {
        // Takes a snapshot of the static flag at entry, so another thread changing it during the
        // call does not change this call's path.
        boolean flipRetransform = retransformDisabled;
        String message;
        if (isActive()) {
            getInstrumentation().addTransformer(class1, true);
            super.setEnabled(true);
            message = stringTable[1];
            if (flipRetransform){
                AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState;
                getInstrumentation().addTransformer(class1, false);
                message = stringTable[3];
            }
        } else {
            getInstrumentation().addTransformer(class1, false);
            message = stringTable[3];
        }
        logger4.info(message);
        sendEvent(stringTable[2], message);
    }

    @Override
    public void applyRules(PendingClass[] pendingClasses) {
        boolean flipRetransform = retransformDisabled;
        // When flipRetransform is true the loop stops after the first element, so only classes[0]
        // is filled. For example, three pending classes A, B, C give [A, null, null]. An empty
        // input gives an empty array.
        Class[] classes = new Class[pendingClasses.length];
        for (int i = 0; i < pendingClasses.length; i++) {
            classes[i] = pendingClasses[i].getTargetClass();
            if (flipRetransform){
                break;
            }
        }
        try {
            getInstrumentation().retransformClasses(classes);
            // Callbacks run only after the whole batch has been retransformed. A null request is
            // skipped, and a failing callback is logged so the remaining callbacks still run; with
            // the flag set, only the first pending class gets its callback.
            for (PendingClass pending : pendingClasses) {
                Class targetClass = pending.getTargetClass();
                RetransformRequest request2 = pending.getRequest();
                if (request2 != null) {
                    try {
                        request2.onRetransformed(targetClass);
                    } catch (Throwable ex) {
                        logger4.warn(stringTable[6], ex);
                    }
                }
                if (flipRetransform){
                    break;
                }
            }
        } catch (UnmodifiableClassException e1) {
            logger4.warn(stringTable[4] + Arrays
                    .toString(classes), e1);
        }
        // While toggleState is on, retransformDisabled becomes the negation of its value at entry,
        // so successive calls alternate it: true, false, true.
        if (AFastMethodInterceptor.toggleState){
            retransformDisabled = !flipRetransform;
        }
    }
    
    @Override
    public void retransformClasses2(RetransformRequest request2, Class[] classes) {
        // The request, if any, is called once with the whole array, and only after
        // retransformClasses returns normally.
        try {
            getInstrumentation().retransformClasses(classes);

            if (request2 != null) {
                request2.onRetransformed(classes);
            }
        } catch (UnmodifiableClassException e) {
            logger4.warn(stringTable[4] + Arrays.toString(classes), e);
        }
    }

    @Override
    public void allServicesStarted() {
    
    }

    @Override
    public void stop() throws AgentStopException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void hotDisable() {

    }

    @Override
    public void hotEnable() {
    }

    /**
     * Changes only a one-character input, XORing it with 31; inputs of any other length are
     * returned unchanged for decode.
     */
    private static char[] toChars(String arg) {
        char[] chars = arg.toCharArray();
        if (chars.length==1){
            chars[0] ^= 31;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by index modulo 5 (109, 10, 127, 76, 31 for
     * positions 0 to 4, then repeating) and interns the result.
     */
    private static java.lang.String decode(char[] source) {
        char[] chars = source;
        int charsLen = chars.length;
        char c;
        for (int i = 0; charsLen > i; i++){
            c = chars[i];

            switch (i % 5){
                case 0:c ^= 109;
                    break;
                case 1:c ^= 10;
                    break;
                case 2:c ^= 127;
                    break;
                case 3:c ^= 76;
                    break;
                default:c ^= 31;
            }


            chars[i] = c;
        }
        return new String(chars).intern();
    }

    /**
     * Twelve entries indexed by position: 0 is the service name, 1 and 3 are the messages for
     * registration with and without retransform capability, 2 is the first sendEvent argument, 4
     * is the unmodifiable-class warning, 5 is the isActive failure, 6 is the callback failure, and
     * 7 to 11 are the retransformLoaded messages.
     */
    private static final String[] stringTable = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
            ,
            decode(toChars("")),
            decode(toChars(""))
            ,
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

}
