/*
 * Applies bytecode changes by redefining whole classes through java.lang.instrument, using bytes
 * fetched from ClassBytesLoader. retransformLoaded either hands classes to the inherited delegate
 * queue, whose worker later calls applyRules in batches, or redefines them at once in
 * retransformClasses2. Both paths first ask a lazily found JMX collector hook whether PermGen
 * allows the work. An UnmodifiableClassException switches the engine off and emits an event.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.JmxCollectorHookProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;

public class RedefineEngine extends AbstractBciEngine
{
    private static final Logger logger3;
    private com.fenvetra.ee.agent.appagent.kernel.spi.JmxCollectorHook kernelService2;
    private boolean kernelLookupFailed;

    /**
     * Decoded once at class initialisation; index 0 is used as the event type, 1 for unmodifiable
     * classes, 2 for general failures, 3 as the missing-bytes prefix and 8 as a format taking the
     * class count.
     */
    private static final String[] strings = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
    };
    static
    {
        logger3 = Logger.getLogger(xorDecode(toXorChars("")));
    }

    /**
     * The engine starts enabled only when the JVM's Instrumentation supports class redefinition;
     * otherwise retransformLoaded returns without doing anything.
     */
    public RedefineEngine(com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi kernelService,
                          InstrumentationContext instrumentationService)
    {
        super (instrumentationService);
        bindKernel(kernelService);
        setEnabled(getInstrumentation().isRedefineClassesSupported());
    }

    @Override
    protected boolean isExcluded(Class<?> targetClass)
    {
        return true;
    }

    @Override
    public void retransformLoaded(RetransformRequest retransformRequest, Class<?>... clazzes)
            throws BciEngineException2
    {
        if (!isEnabled())
            return;

        // Looked up on every call; without this service nothing is queued or redefined, and only a
        // warning is logged.
        InstrumentationContext ic = (InstrumentationContext)
         getKernelService().getService(InstrumentationContext.class);
        if (ic == null) {
            logger3.warn(strings[5].toString());
            return;
        }

        clazzes = filterUnsupported(clazzes);

        // In async mode the classes go to the delegate queue and trigger starts its worker if
        // idle, so this call returns before any redefinition happens.
        if (ic.isRetransformAsync())
        {
            if (logger3.isDebugEnabled())
                logger3.debug(strings[4].toString());

            // queue up for asynch processing.
            delegate.enqueue(retransformRequest, clazzes);
            delegate.trigger();
            return;
        }

        if (logger3.isDebugEnabled())
            logger3.debug(strings[6].toString());

        retransformClasses2(retransformRequest, clazzes);

    }

    @Override
    public void addTransformer2(ClassFileTransformer transformer)
    {
        // The transformer is registered in both branches; only when redefinition is supported is
        // the engine also re-enabled, and the chosen message is both logged and sent as an event.
        String msg = null;
        if (getInstrumentation().isRedefineClassesSupported())
        {
            getInstrumentation().addTransformer(transformer);
            super.setEnabled(true);
            logger3.info(strings[10].toString());
            msg = strings[11];
        }
        else
        {
            getInstrumentation().addTransformer(transformer);
            msg = strings[9];
        }

        logger3.info(msg);

        sendEvent(strings[0], msg);
    }

    @Override
    public void applyRules(PendingClass[] pendingClasses) throws BciEngineException2 {
        // Runs before any bytes are fetched, so a PermGen shortage throws BciEngineException2 with
        // no class redefined and no callback made.
        checkPermGen(pendingClasses.length);

        List<ClassDefinition> appendList = new ArrayList<ClassDefinition>(pendingClasses.length);

        for (int i = 0; i < pendingClasses.length; i++) {
            PendingClass pendingClass = pendingClasses[i];
            try {

                byte[] bytes = ClassBytesLoader.getInstance().getClassBytes(pendingClass.getTargetClass());

                // Clearing the request keeps the callback loop below from reporting a class that
                // was left out of the redefinition.
                if (bytes == null) {
                    pendingClasses[i].setRequest(null);
                    logger3.warn(strings[3] + pendingClass + "");
                } else {
                    appendList.add(new ClassDefinition(pendingClass.getTargetClass(), bytes));
                }
            } catch (Exception e) {
                logger3.error(strings[2], e);
            }
        }


        try {
            ClassDefinition[] defs = appendList.toArray(new ClassDefinition[appendList.size()]);

            getInstrumentation().redefineClasses(defs);

            for (PendingClass pendingClass : pendingClasses) {
                RetransformRequest req = pendingClass.getRequest();
                Class klazz = pendingClass.getTargetClass();
                // Each callback is isolated: a throwing request is logged and the remaining
                // classes are still notified.
                if (req != null) try {
                    req.onClassRetransformed(klazz);
                } catch (Throwable t) {
                    logger3.warn(strings[7], t);
                }
            }

        } catch (ClassNotFoundException e) {
            logger3.error(strings[2], e);
        } catch (UnmodifiableClassException e) {
            String err = strings[1];
            logger3.warn(err, e);
            // Disabling makes later retransformLoaded calls return at their first check; the event
            // carries the message followed by the exception's text.
            setEnabled(false);
            sendEvent(strings[0], err + e);
        }
    }

    /**
     * Redefines the given classes from their stored bytes and notifies the
     * request with the classes that were redefined.
     *
     * @param request The request to notify when the redefinition is complete
     * @param clazzes The classes to redefine.
     * @throws BciEngineException2 if there is not enough PermGen for the redefinition
     */
    @Override
    public void retransformClasses2(RetransformRequest request, Class[] clazzes)
            throws BciEngineException2
    {
        checkPermGen(clazzes.length);
        List<ClassDefinition> appendList = new ArrayList<ClassDefinition>(clazzes.length);

        for (Class c: clazzes)
        {
            try
            {

                byte[] bytes = ClassBytesLoader.getInstance().getClassBytes(c);

                if (bytes == null)
                {
                    logger3.warn(strings[3] + c + "");
                }
                else
                {
                    appendList.add(new ClassDefinition(c, bytes));
                }
            }
            catch (Exception e)
            {
                logger3.error(strings[2], e );
            }

        }

        try
        {
            ClassDefinition[] defs = appendList.toArray(new ClassDefinition[appendList.size()]);

            getInstrumentation().redefineClasses(defs);

            // Built from the definitions rather than the input, so classes whose bytes were
            // missing or failed to load are not reported; three classes with one lacking bytes
            // yield a two-element array.
            Class[] retransformed = new Class[defs.length];
            for (int i = 0; i < retransformed.length; i++)
                retransformed[i] = defs[i].getDefinitionClass();

            if (request != null)
                request.onClassesRetransformed(retransformed);

        } catch (ClassNotFoundException e)
        {
            logger3.error(strings[2], e );
        } catch (UnmodifiableClassException e)
        {
            String err = strings[1];
            logger3.warn(err, e);
            setEnabled(false);
            sendEvent(strings[0], err + e);
        }

    }

    private com.fenvetra.ee.agent.appagent.kernel.spi.JmxCollectorHook getKernelService2()
    {
        // The provider is asked only until it answers once: a hook is cached, and a null answer
        // sets kernelLookupFailed so no further lookup is tried.
        if (kernelService2 == null && !kernelLookupFailed)
        {
            kernelService2 = JmxCollectorHookProvider.getHook(logger3);
            kernelLookupFailed = kernelService2 == null;
        }

        return kernelService2;
    }

    private void checkPermGen(int len) throws BciEngineException2 {
        getKernelService2();
        // With no hook the check is skipped; otherwise a PermGen refusal throws with the class
        // count formatted into the message, e.g. 4 for a four-class request.
        if (kernelService2 != null && !kernelService2.isPermGenAvailableForRetransform())
            throw new BciEngineException2(String.format(strings[8], len));
    }

    private static char[] toXorChars(String src)
    {
        char [] dst = src.toCharArray();
        // A one-character string gets an extra XOR with 5 on its only character before the
        // positional mask.
        if (dst.length == 1)
            dst[0] = (char) (5 ^ dst[0]);
        return dst;
    }

    private static String xorDecode(char[] chars)
    {
        int l = chars.length;
        char[] chars2 = chars;
        // Works in place on the given array: each character is XOR-ed with a mask chosen by its
        // index modulo 5, and the result is interned.
        for (int i = 0; i < l; i++)
        {
            char c = chars2[i];
            int maskIndex = i % 5;
            int maskByte;
            switch (maskIndex)
            {
                case 0: maskByte = 20; break;
                case 1: maskByte = 124; break;
                case 2: maskByte = 126; break;
                case 3: maskByte = 16; break;
                default:
                    maskByte = 5; break;
            }
            chars2[i] = (char) (c ^ maskByte);
        }
         String s = new String(chars2).intern();
        return s;
    }

}
