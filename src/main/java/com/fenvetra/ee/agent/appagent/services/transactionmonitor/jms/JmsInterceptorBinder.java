/*
 * Registers JMS send and receive interceptor classes with the instrumentation engine, binds them
 * to method descriptors, and applies backend settings for JMS exit calls. bindInterceptors binds
 * the send interceptor first and the receive interceptor second. Each is bound twice, under
 * matchers keyed by STRINGS[0] and STRINGS[1], and both matchers use the same descriptor set.
 * applyRules runs separately: it adds identity options to each backend definition in the snapshot
 * and passes the list to JmsExitCall.configure. Every string constant is built at class load by
 * passing a literal through both xor helpers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class JmsInterceptorBinder extends AbstractConfigHandler implements JmsInstrumentationModule
{
    private static Logger log = Logger.getLogger(xor(xor("")));
    
    

    /**
     * Index use in this class: 0 and 1 key the two matchers per interceptor, 2 is the info log
     * message, 3 is the last array entry of the widest receiver descriptor, 4 is the method name
     * in every descriptor, and 5 is the monitor type.
     */
    private static final String[] STRINGS = {
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor(""))
    };

    public static final String PRODUCER_CLASS_NAME = xor(xor(""));
    public static final String SENDER_CLASS_NAME = xor(xor(""));
    private static final String HELPER_CLASS_NAME = xor(xor(""));
    private static final String RECEIVER_CLASS_NAME = xor(xor(""));
    private static final String RECEIVE_METHOD = xor(xor(""));

    @Override
    public void bindInterceptors(InstrumentationContext instCtx, SnapshotContext snapshotCtx)
    {
        // Sender bindings are added before receiver bindings, and the info message is logged only
        // if both calls return without throwing.
        bindSenderInterceptors(instCtx);
        bindReceiverInterceptors(instCtx);
        log.info(STRINGS[2]);
    }

    @Override
    public void applyRules(final ConfigSnapshot cfg, final boolean origOrder)
    {
        // The list is presized to the definition count because every definition is kept. An empty
        // snapshot still leads to configure being called, with an empty list.
        List<BackendDefinition> configs = new ArrayList<BackendDefinition> (cfg.getBackendDefinitions().size());
        for (BackendDefinition backendConfig : cfg.getBackendDefinitions())
        {
            // Each definition is changed in place, and that same object is then stored in the list
            // passed to configure.
            backendConfig.bindIdentityOptions(BackendDiscoveryDefaults.mqIdentityOptions, BackendDefinition.jmsProps);
            configs.add(backendConfig);
        }

        //store the config
        JmsExitCall.configure(configs, origOrder);
    }

    //--------------------------  Sender Methods ----------------------------------------------

    private void bindSenderInterceptors(InstrumentationContext instCtx)
    {
        //REGISTER the jms send interceptor
        InterceptorClassRegistryBoot.bindClass(JmsSendInterceptor.class.getName(), JmsSendInterceptor.class);
        // The class is registered before any binding names it. Each matcher gets its own newly
        // built descriptor list instead of a shared one.
        MethodMatcher matchergp = new MethodMatcher(STRINGS[0], senderPointcuts());
        InterceptorBinding gbindingp = new InterceptorBinding(matchergp, JmsSendInterceptor.class);
        instCtx.getBindingRegistry().addBinding(gbindingp);
        MethodMatcher matcherp = new MethodMatcher(STRINGS[1], senderPointcuts());
        InterceptorBinding bindingp = new InterceptorBinding(matcherp, JmsSendInterceptor.class);
        instCtx.getBindingRegistry().addBinding(bindingp);
    }

    private List<MethodDescriptor> senderPointcuts()
    {
        List<MethodDescriptor> pointcuts = new ArrayList<MethodDescriptor>(2);

        // Both descriptors name the same class and method and differ only in the array:
        // RECEIVE_METHOD alone, or RECEIVE_METHOD followed by HELPER_CLASS_NAME.
        MethodDescriptor md = new MethodDescriptor(
                SENDER_CLASS_NAME,
                STRINGS[4],
                new String[]{ RECEIVE_METHOD });
        pointcuts.add(md);

        md = new MethodDescriptor(
                SENDER_CLASS_NAME,
                STRINGS[4],
                new String[]{ RECEIVE_METHOD, HELPER_CLASS_NAME });
        pointcuts.add(md);

        return pointcuts;
    }

    //--------------------------  Receiver Methods ----------------------------------------------

    private void bindReceiverInterceptors(InstrumentationContext instCtx)
    {
        //REGISTER the jms receiver interceptor
        InterceptorClassRegistryBoot.bindClass(JmsReceiveInterceptor.class.getName(), JmsReceiveInterceptor.class);
        // Same pattern as the sender side: one registration, then two bindings whose matchers
        // carry separate descriptor lists.
        MethodMatcher matchergc = new MethodMatcher(STRINGS[0], receiverPointcuts());
        InterceptorBinding gbindingc = new InterceptorBinding(matchergc, JmsReceiveInterceptor.class);
        instCtx.getBindingRegistry().addBinding(gbindingc);
        MethodMatcher matcherc = new MethodMatcher(STRINGS[1], receiverPointcuts());
        InterceptorBinding bindingc = new InterceptorBinding(matcherc, JmsReceiveInterceptor.class);
        instCtx.getBindingRegistry().addBinding(bindingc);

    }

    private List<MethodDescriptor> receiverPointcuts()
    {
        List<MethodDescriptor> pointcuts = new ArrayList<MethodDescriptor>(2);

        // There are three descriptors on PRODUCER_CLASS_NAME. Their arrays grow by one entry each
        // time, holding 1, 2 and 3 entries, and each array starts with the previous one.
        MethodDescriptor md = new MethodDescriptor(
                PRODUCER_CLASS_NAME,
                STRINGS[4],
                new String[]{ RECEIVE_METHOD });
        pointcuts.add(md);

        md = new MethodDescriptor(
                PRODUCER_CLASS_NAME,
                STRINGS[4],
                new String[]{ RECEIVE_METHOD, RECEIVER_CLASS_NAME });
        pointcuts.add(md);

        md = new MethodDescriptor(
                PRODUCER_CLASS_NAME,
                STRINGS[4],
                new String[]{ RECEIVE_METHOD, RECEIVER_CLASS_NAME, STRINGS[3] });
        pointcuts.add(md);

        return pointcuts;
    }

    @Override
    protected String getMonitorType() {
        // AbstractConfigHandler receives STRINGS[5] as this handler's monitor type.
        return STRINGS[5];
    }

    private static char[] xor(String in)
    {
        char[] data = in.toCharArray();
        // Only a one-character input is changed, by XOR with 0x4d. Longer inputs pass through
        // unchanged as a char array to the second helper.
        if (data.length == 1)
            data[0] ^= 0x4d;
        return data;
    }

    private static String xor(char[] in)
    {
        char[] data = in;
        for (int i = 0, size = data.length; i < size; i++)
        {
            // The key repeats every five positions. For example, index 7 gives 7 % 5 = 2, so that
            // character is XORed with 'y'. The array is modified in place.
            data[i] ^= (i % 5 == 0 ? 'E' : i % 5 == 1 ? 'R' : i % 5 == 2 ? 'y' : i % 5 == 3 ? '_' : 'M');
        }
        // Interning returns the pooled instance, so equal constants share one String object.
        return new String (data).intern();
    }
}
