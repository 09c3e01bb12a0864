/*
 * Intercepts JMS calls for transaction monitoring, reading message and destination details through
 * reflection, with every class, field, property and method name taken from a strings table built
 * at class initialization. On method end outside a transaction, a message returned by an
 * instrumented class either continues a transaction named by a correlation property or, when the
 * context is originating, begins a new one named after its destination. A later method begin on an
 * instrumented class while originating ends that transaction. Inside a transaction the base class
 * handles each call, and createExitCall and recordSnapshotCall fill the monitor's current
 * ExitCallConfig with destination type and name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NoOpDemarcator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.string.StringHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class JmsExitPointInterceptor extends AbstractExitPointInterceptor {
    /**
     * Class names that take the demarcation paths in onMethodBegin and onMethodEnd; filled once in
     * the static block and only read afterwards.
     */
    private static final Set<String> instrumentedClassNames;
    private static Logger log;

    static {
        // Each of the 30 entries is decoded once at class load; the rest of the class reads them
        // only by index, as log text and as reflective names.
        String[] decoded = new String[30];

        decoded[0] = xorDecrypt(toXorChars(""));
        decoded[1] = xorDecrypt(toXorChars(""));
        decoded[2] = xorDecrypt(toXorChars(""));
        decoded[3] = xorDecrypt(toXorChars(""));
        decoded[4] = xorDecrypt(toXorChars(""));
        decoded[5] = xorDecrypt(toXorChars(""));
        decoded[6] = xorDecrypt(toXorChars(""));
        decoded[7] = xorDecrypt(toXorChars(""));
        decoded[8] = xorDecrypt(toXorChars(""));
        decoded[9] = xorDecrypt(toXorChars(""));
        decoded[10] = xorDecrypt(toXorChars(""));
        decoded[11] = xorDecrypt(toXorChars(""));
        decoded[12] = xorDecrypt(toXorChars(""));
        decoded[13] = xorDecrypt(toXorChars(""));
        decoded[14] = xorDecrypt(toXorChars(""));
        decoded[15] = xorDecrypt(toXorChars(""));
        decoded[16] = xorDecrypt(toXorChars(""));
        decoded[17] = xorDecrypt(toXorChars(""));
        decoded[18] = xorDecrypt(toXorChars(""));
        decoded[19] = xorDecrypt(toXorChars(""));
        decoded[20] = xorDecrypt(toXorChars(""));
        decoded[21] = xorDecrypt(toXorChars(""));
        decoded[22] = xorDecrypt(toXorChars(""));
        decoded[23] = xorDecrypt(toXorChars(""));
        decoded[24] = xorDecrypt(toXorChars(""));
        decoded[25] = xorDecrypt(toXorChars(""));
        decoded[26] = xorDecrypt(toXorChars(""));
        decoded[27] = xorDecrypt(toXorChars(""));
        decoded[28] = xorDecrypt(toXorChars(""));
        decoded[29] = xorDecrypt(toXorChars(""));
        strings = decoded;

        // The logger name is decoded the same way as the table entries.
        log = Logger.getLogger(xorDecrypt(toXorChars("")));

        instrumentedClassNames = new HashSet<String>();
        instrumentedClassNames.add(xorDecrypt(toXorChars("")));
        instrumentedClassNames.add(xorDecrypt(toXorChars("")));
        instrumentedClassNames.add(xorDecrypt(toXorChars("")));
    }

    /**
     * Both this flag and shouldResolveExitCall are fixed to true and never depend on the call or
     * its context.
     */
    @Override
    protected boolean isCollectingMetrics() {
        return true;
    }

    @Override
    protected boolean shouldResolveExitCall() {
        return true;
    }

    @Override
    protected ExitCallContext createCallState(MethodExecutionEnvironment meEnv) {
        // Each intercepted call gets a new ExitCallConfig bound to this interceptor;
        // createExitCall and recordSnapshotCall later fetch a config from the monitor and cast it
        // to ExitCallConfig.
        return new ExitCallConfig(this);
    }

    /**
     * Handles transaction demarcation for JMS consumer classes before falling back to the default handling.
     *
     * @param meEnv Method Execution Environment
     */
    @Override
    public void onMethodBegin(MethodExecutionEnvironment meEnv) {
        // The context decides the branch: whether a current transaction exists, whether it is
        // originating, and whether an exit call is pending.
        InterceptionContext ctx = TransactionMonitorService.getTransactionMonitor().loadXmlConfig();
        if (ctx.getCurrentTransaction() != null) {
            // We're in a transaction; a usable demarcator is required first
            ITransactionDemarcator dm = AgentDelegate.getTransactionDemarcator();
            if (dm == null) {
                JmsExitPointInterceptor.log.debug(strings[7]);
                return;
            }

            // A NoOpDemarcator is handled like a missing one: a debug line is logged and the call
            // returns, so super.onMethodBegin does not run either.
            if (dm instanceof NoOpDemarcator) {
                JmsExitPointInterceptor.log.debug(strings[8]);
                return;
            }

            // on an instrumented class while originating, end the current transaction
            if (isInstrumentedClass(meEnv.getClassName()) && ctx.isOriginating()) {
                // The end call has to match how the transaction began; onMethodEnd begins a
                // continuing transaction when a correlation value is found and an originating one
                // otherwise.
                if (ctx.getCurrentTransaction().isContinuing()) {
                    dm.endContinuingTransactionAndRemoveCurrentThread();
                } else {
                    dm.endOriginatingTransactionAndRemoveCurrentThread();
                }
            } else {
                super.onMethodBegin(meEnv);
            }
        }
        // no current transaction: refresh the monitor when an exit call is pending
        else if (ctx != null && ctx.getExitCall() != null) {
            // Only the monitor mode is refreshed here; no demarcation happens without a current
            // transaction.
            TransactionMonitorService.getTransactionMonitor().updateMonitorMode();
        }

    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment meEnv) {
        InterceptionContext ctx = TransactionMonitorService.getTransactionMonitor().loadXmlConfig();
        
        // inside a transaction: use the default handling
        if (ctx.getCurrentTransaction() != null) {
            // Returning here keeps the demarcation below from running while a transaction is
            // already active.
            super.onMethodEnd(meEnv);
            return;
        }

        if (isInstrumentedClass(meEnv.getClassName())) {
            Object msg = meEnv.getReturnValue();
            // With no returned message there is nothing to correlate or name, so no transaction
            // begins.
            if (msg == null) return;
            ITransactionDemarcator dm = AgentDelegate.getTransactionDemarcator();
            if (dm == null) {
                JmsExitPointInterceptor.log.debug(strings[7]);
                return;
            }

            if (dm instanceof NoOpDemarcator) {
                JmsExitPointInterceptor.log.debug(strings[8]);
                return;
            }
            // continue the correlated transaction if the message carries a correlation value
            String corrVal = extractCorrelationValue(msg);
            if (corrVal != null) {
                // The correlation value identifies the transaction to continue; the second
                // argument is passed as null.
                dm.beginContinuingTransactionAndAddCurrentThread(corrVal, null);
                // keep it open when originating
                if (ctx.isOriginating()) {
                    return;
                }
                // otherwise end it right away
                else {
                    // When the context is not originating, the continuing transaction begins and
                    // ends within this one call.
                    dm.endContinuingTransactionAndRemoveCurrentThread();
                    return;
                }
            }
            // no correlation value: begin an originating transaction named after the destination
            if (ctx.isOriginating()) {
                // Reached only when no correlation value was found; if the context is not
                // originating either, nothing begins.
                dm.beginOriginatingTransactionAndAddCurrentThread(buildTransactionName(meEnv), null);
                return;
            }

        }
    }


    // Tells whether the class is a known message class or all classes are to be checked
    private boolean isInstrumentedClass(String className) {
        // True for a listed class name, or whenever the monitor's getMaxSnapshotsPerInterval()
        // returns true, whatever the class.
        return JmsExitPointInterceptor.instrumentedClassNames.contains(className) ||
                TransactionMonitorService.getTransactionMonitor().getMaxSnapshotsPerInterval();
    }
    
    // assembles transaction name
    private String buildTransactionName(MethodExecutionEnvironment meEnv) {
        // The tracker reads destination details from the returned message, the invoked object and
        // the method name.
        JmsExitCallTracker dest = new JmsExitCallTracker();
        dest.track(meEnv.getReturnValue(), meEnv.getInvokedObject(), meEnv.getMethodName(), JmsExitPointInterceptor.log);
        // Parts are joined with one space after the destination name; for example "orders" and
        // builder name "q1" give "orders q1", builder name "q1" alone gives "q1", and neither
        // gives an empty name.
        StringBuilder nameBuilder = new StringBuilder();
        if (StringHelper.isNotEmpty(dest.getDestinationName())) {
            nameBuilder.append(dest.getDestinationName()).append(" ");
        }
        DestinationBuilder db = dest.getDestinationBuilder();
        if (db != null && StringHelper.isNotEmpty(db.getName())) {
            nameBuilder.append(db.getName());
        }
        return nameBuilder.toString();
    }
    

    // extracts correlation value from message
    private String extractCorrelationValue(Object arg) {
        try {
            // Any exception from the property lookup is logged at debug and turned into null,
            // which onMethodEnd handles as no correlation value.
            String corrVal = JmsMessageHelper.getPropertyValue(arg, strings[4]);
            if (log.isDebugEnabled()) log.debug(strings[6] + corrVal + "");
            return corrVal;
        }
        catch (Exception ex) {
            log.debug(strings[5], ex);
            return null;
        }
    }
    
    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext transactionContext) {
        Object dest = methodExecutionEnvironment.getInvokedObject();
        // unwrap a known wrapper class to reach the underlying object
        if (dest.getClass().getName().equals(strings[1])) {
            try {
                dest = ReflectionHelper.getFieldValue(dest, strings[2]);
            }
            catch (ReflectionException2 reflectionException2) {
                // expected exceptions are not logged
                if (!reflectionException2.isExpected()) {
                    log.warn(strings[3], reflectionException2);
                }
            }
        }
        // The cast throws ClassCastException if the monitor's current config is not an
        // ExitCallConfig.
        ExitCallConfig cr = (ExitCallConfig) TransactionMonitorService.getTransactionMonitor().getCurrentExitCallConfig();
        // The exit call type comes from the class name of the unwrapped object, not the wrapper.
        cr.setType(JmsTypeUtil.resolveName(dest.getClass().getName()));
        populateDestination(dest, cr);
        return new AbstractExitCall(methodExecutionEnvironment, cr);
    }

    /**
     * Tries a message class first, then queue and topic type checks, then a provider lookup,
     * stopping at the first that yields a name; every exception ends in the catch below.
     */
    private void populateDestination(Object dest, ExitCallConfig cr) {
        // try to find the destination type and name
        try {
            if (isMessageClass(dest)){
                populateFromDestinationObject(dest, cr);
                return;
            }
            // Starts as UNKNOWN with the sentinel name strings[14], which also marks the name as
            // unresolved for the fallback below.
            MessageDestinationType mdType = MessageDestinationType.UNKNOWN;
            String destName = strings[14];
            if (ReflectionHelper.isInstanceOfName(strings[11], dest)){
                mdType = MessageDestinationType.QUEUE;
                destName = (String) ReflectionHelper.getChainValue (dest, new String[]{strings[17], strings[9]});
            }
            else if (ReflectionHelper.isInstanceOfName(strings[22], dest)){
                mdType = MessageDestinationType.TOPIC;
                destName = (String) ReflectionHelper.getChainValue (dest, new String[]{strings[16], strings[12]});
            }
            // name still unresolved: fall back to a reflective lookup on the object
            if (destName.equals(strings[14])) {
                String provider = (String) ReflectionHelper.resolveChain(dest, new String[]{strings[13], strings[15]});
                if (JmsExitPointInterceptor.log.isDebugEnabled()) JmsExitPointInterceptor.log.debug(strings[20] + provider + " " + destName);
                if (provider != null) {
                    // The provider value is lowercased before the match, so the check ignores
                    // case; any other provider value counts as a queue.
                    mdType = provider.toLowerCase().contains(strings[21]) ? MessageDestinationType.TOPIC : MessageDestinationType.QUEUE;

                    destName = (String) ReflectionHelper.resolveChain(dest, new String[]{strings[13], strings[19]});
                    if (JmsExitPointInterceptor.log.isDebugEnabled()) JmsExitPointInterceptor.log.debug(strings[10] + destName);

                    // An empty resolved name goes back to the sentinel, so the recorded name is
                    // never empty from this path.
                    destName = StringHelper.isEmpty(destName) ? strings[14] : destName;
                }
            }
            // Both setters run only after every lookup has succeeded, so an exception leaves the
            // config's earlier type and name in place.
            cr.setDestinationType (mdType);
            cr.setDestinationName (destName);
        }
        catch (Exception ex){
            // The destination object is appended to the message to identify it; the exception is
            // logged and not rethrown, so createExitCall still builds its exit call.
            log.error(strings[18] + dest + "", ex);  // leave unknown if anything goes wrong
        }
    }
    
    
    /**
     * Compares the exact class name, so subclasses do not match.
     */
    private boolean isMessageClass(Object msgObject) {
        return strings[23].equals(msgObject.getClass().getName());
    }
    
    /**
     * Checks queue before topic; any reflection exception propagates to populateDestination's
     * catch.
     */
    private void populateFromDestinationObject(Object dest, ExitCallConfig cr) throws ReflectionException2{
        Object provider = ReflectionHelper.getChainValue(dest, new String[]{strings[27], strings[26]});
        Boolean isQueue = (Boolean) ReflectionHelper.invokeNoArg(provider, strings[28]);
        MessageDestinationType mdType = MessageDestinationType.UNKNOWN;
        if (isQueue) {
            mdType = MessageDestinationType.QUEUE;
            String destName = (String) ReflectionHelper.invokeNoArgMethod(provider, strings[24]);
            cr.setDestinationType(mdType);
            cr.setDestinationName(destName);
            return;
        }

        Boolean isTopic = (Boolean) ReflectionHelper.invokeNoArg(provider, strings[25]);
        if (isTopic) {
            mdType = MessageDestinationType.TOPIC;

        }
        // When neither check is true, the type stays UNKNOWN but the name is still read and
        // stored.
        String destName = (String) ReflectionHelper.invokeNoArgMethod(provider, strings[24]);
        cr.setDestinationType (mdType);
        cr.setDestinationName (destName);
    }
    
    
    /**
     * Snapshots are not started by this interceptor, which is why startSnapshot only throws.
     */
    @Override
    protected boolean isSnapshotCapable() {
        return false;
    }
    
    @Override
    protected void startSnapshot(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext2 transactionContext2) {
        throw new UnsupportedOperationException(strings[0]);
    }

    @Override
    protected void recordSnapshotCall(MethodExecutionEnvironment methodExecutionEnvironment, SnapshotExitCall snapshotExitCall) {
        ExitCallConfig cr = (ExitCallConfig) TransactionMonitorService.getTransactionMonitor().getCurrentExitCallConfig();
        // The destination is resolved lazily here when createExitCall has not already filled it
        // for this config.
        if (cr.getDestinationName() == null) {
            populateDestination(methodExecutionEnvironment.getInvokedObject(), cr);
        }
        String destName = cr.getDestinationName();
        if (log.isDebugEnabled()) log.debug(strings[29] + destName + "");
        // The detail string is whatever name the config holds, which is null if resolution failed
        // before any name was set.
        snapshotExitCall.setDetailString(destName);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    private final static String interceptorName = xorDecrypt(toXorChars(""));

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    private final static String interceptorDescription = xorDecrypt(toXorChars(""));

    /**
     * Only a single-character input is XORed with 'n' first; longer inputs pass through unchanged
     * and are XORed in xorDecrypt alone.
     */
    private static char[] toXorChars(String input) {
      char[] text = input.toCharArray();
      if (text.length == 1) {
          text[0] = (char) (text[0] ^ 'n');
      }
      return text;
    }

    /**
     * Each character is XORed with the key cycling by index; for example index 6 uses key[6 % 5],
     * the second key character. The array is changed in place, and intern() makes equal results
     * the same String instance.
     */
    private static String xorDecrypt(char[] text) {
        char[] key = new char[] { '&', 'y', '\020', 'N', 'n' };
        for(int i = 0, l = text.length; i < l; i++) {
            text[i] = (char) (text[i] ^ key[i % key.length]);
        }
        return new String(text).intern();
    }

    private final static String[] strings;

}
