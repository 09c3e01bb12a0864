/*
 * Registers bytecode interception rules for the transaction monitor and keeps one shared flag in
 * step with service property changes. The constructor subscribes to property changes. initialize
 * must run before instrument, because it creates the registrar that instrument uses. instrument
 * applies pending work, adds a fixed set of bindings, then syncs the rules, and it logs a
 * BciEngineException2 instead of throwing it. Each binding pairs a method matcher, built from
 * lookupStrings entries and lists held by TransactionMonitorBase, with an interceptor class.
 * setUseIpForCassandraNaming writes the static TransactionMonitorBase.enabled, so the flag is
 * shared by every instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.config.Listener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchDescriptorWrapper;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMatchPointInstrumenter extends TransactionMonitorBase implements ServicePropertyListener {
    /**
     * The same logger is also handed to the registrar in initialize, so the registrar's messages
     * go to this category.
     */
    private static final Logger logger = Logger.getLogger(decryptString(toXorChars("")));
    private PojoInterceptorRegistrar registrar;
    /**
     * Volatile, so a reference set by setMatchPointConfig or initialize on one thread is visible
     * to readers on another.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointRegistry serviceEndpoint;
    /**
     * Indexed table with 21 entries, 0 through 20. Index 0 is compared in servicePropertyChanged,
     * index 20 ends the failure log message, and the rest feed the matchers. Reordering or
     * removing entries shifts every index used below.
     */
    private static final String[] lookupStrings = new String[] {
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars("")),
            TransactionMatchPointInstrumenter.decryptString(TransactionMatchPointInstrumenter.toXorChars(""))
    };

    /**
     * Property changes can arrive before initialize runs. The listener path only writes static
     * state and never touches the registrar, so it does not depend on initialize.
     */
    public TransactionMatchPointInstrumenter(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public void initialize(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext, TransactionMatchPointConfig txmpConfig, ServiceEndpointRegistry serviceEndpoint) {
        this.registrar = new PojoInterceptorRegistrar(logger, instrumentationContext);
        this.matchPointConfig = txmpConfig;
        this.serviceEndpoint = serviceEndpoint;
    }

    public void setMatchPointConfig(TransactionMatchPointConfig txmpConfig) {
        this.matchPointConfig = txmpConfig;
    }

    public void setServiceEndpoint(ServiceEndpointRegistry serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    /**
     * The three steps run in this order. An exception from any step skips the remaining steps and
     * is logged with the simple class name plus lookupStrings[20].
     */
    public void instrument() {
    	try {
    		this.registrar.applyPending();
    		registerInstrumentationRules();
    		this.registrar.syncRules();
    	}
    	catch(BciEngineException2 e){
    		e.log(logger, this.getClass().getSimpleName() + lookupStrings[20]);
    	}
    }
    
    private void registerInstrumentationRules() {
    	// read once; a non-zero value stops each key loop after its first pass
    	final int counter = TransactionMonitorBase.counter;
    	
    	// This binding and the next both use lookupStrings[9] as the first matcher argument and
    	// bind to ControllerEventNotifier. This one matches through an InstrumentationRule over
    	// pathList; the next matches the exact text lookupStrings[15].
    	final InterceptorBinding controllerEventBindingFirstEntry = new InterceptorBinding(
                new MethodMatcher(lookupStrings[9],new MatchDescriptorWrapper(new InstrumentationRule(lookupStrings[5],lookupStrings[8], TransactionMonitorBase.pathList))),
                ControllerEventNotifier.class);

    	registrar.addRule(controllerEventBindingFirstEntry);
    	
    	final InterceptorBinding controllerEventBindingLastEntry = new InterceptorBinding(
                new MethodMatcher(lookupStrings[9] ,new StringMatch(StringMatchType.EQUALS,lookupStrings[15])),
                ControllerEventNotifier.class);
    	
    	registrar.addRule(controllerEventBindingLastEntry);
    	
    	// Binds ExitCallConfig with an InstrumentationRule over tokenList.
    	final InterceptorBinding execReportConfig=new InterceptorBinding(
				new MethodMatcher(lookupStrings[7], new MatchDescriptorWrapper(new InstrumentationRule(lookupStrings[1],"", TransactionMonitorBase.tokenList))),
				ExitCallConfig.class);
    	registrar.addRule(execReportConfig);

        // Builds the first matcher argument by concatenating each keyname with each key, producing
        // one CassandraExitCallInterceptor binding per pair. Example: with 2 keyNames and 3
        // keyList entries, a counter of 0 gives 6 bindings and a non-zero counter gives 1. If
        // either list is empty, no binding is added.
        for (String keyname : keyNames) {
            for (String key : keyList) {
                final InterceptorBinding reg1SessionData = new InterceptorBinding(
                        new MethodMatcher(keyname + key, new StringMatch(StringMatchType.EQUALS,lookupStrings[13])),
                        CassandraExitCallInterceptor.class);

                registrar.addRule(reg1SessionData);
                if (counter!=0) {
                    break;
                }
            }
            // This outer break is needed because the inner break only leaves the inner loop.
            if (counter!=0) {
                break;
            }
        }

    	// The same interceptor is bound again at 288 to the same method text lookupStrings[16],
    	// with lookupStrings[17] as the first argument instead of lookupStrings[4].
    	final InterceptorBinding reg1SessionData2 = new InterceptorBinding(
                new MethodMatcher(lookupStrings[4], new StringMatch(StringMatchType.EQUALS,lookupStrings[16])),
                CqlRemotingCorrelationInterceptor.class);
    	
    	registrar.addRule(reg1SessionData2);

        // Paired with the binding at 294, which uses the same interceptor with lookupStrings[11]
        // and lookupStrings[19].
        final InterceptorBinding reg1SessionData3 = new InterceptorBinding(
                new MethodMatcher(lookupStrings[14] ,new StringMatch(StringMatchType.EQUALS,lookupStrings[10])),
                CQLRemotingTransactionContinuationInterceptor.class);
        
        registrar.addRule(reg1SessionData3);

        // Mirrors the first key loop, including the counter break, but matches lookupStrings[3]
        // and binds CassandraRequestInterceptor.
        for (String keyname : keyNames) {
            for (String key : keyList) {
                final InterceptorBinding reg1SessionData4 = new InterceptorBinding(
                        new MethodMatcher(keyname + key, new StringMatch(StringMatchType.EQUALS,lookupStrings[3])),
                        CassandraRequestInterceptor.class);

                registrar.addRule(reg1SessionData4);
                if (counter!=0) {
                    break;
                }
            }
            if (counter!=0) {
                break;
            }
        }

    	// The only binding driven by typeKeys. It pairs that list with lookupStrings[1] and
    	// lookupStrings[2].
    	final InterceptorBinding clientexitpoint=new InterceptorBinding(
				new MethodMatcher(lookupStrings[18], new MatchDescriptorWrapper(new InstrumentationRule(lookupStrings[1],lookupStrings[2], TransactionMonitorBase.typeKeys))),
				CQLRemotingResponseExitInterceptor.class);
    	
    	registrar.addRule(clientexitpoint);
    	
    	// These two bindings reuse method text lookupStrings[13] and the exit call interceptor
    	// from the first key loop, with fixed first arguments lookupStrings[12] and
    	// lookupStrings[6].
    	final InterceptorBinding reg1SessionData5 = new InterceptorBinding(
                new MethodMatcher(lookupStrings[12], new StringMatch(StringMatchType.EQUALS,lookupStrings[13])),
                CassandraExitCallInterceptor.class);
    	
    	registrar.addRule(reg1SessionData5);

        final InterceptorBinding reg1SessionData6 = new InterceptorBinding(
                new MethodMatcher(lookupStrings[6], new StringMatch(StringMatchType.EQUALS,lookupStrings[13])),
                CassandraExitCallInterceptor.class);

        registrar.addRule(reg1SessionData6);

        final InterceptorBinding reg1SessionData7 = new InterceptorBinding(
                new MethodMatcher(lookupStrings[17], new StringMatch(StringMatchType.EQUALS,lookupStrings[16])),
                CqlRemotingCorrelationInterceptor.class);

        registrar.addRule(reg1SessionData7);

        final InterceptorBinding reg1SessionData8 = new InterceptorBinding(
                new MethodMatcher(lookupStrings[11] ,new StringMatch(StringMatchType.EQUALS,lookupStrings[19])),
                CQLRemotingTransactionContinuationInterceptor.class);
        registrar.addRule(reg1SessionData8);
    }

    /**
     * The value arrives as a String, either from the annotated listener or from
     * servicePropertyChanged, and is parsed below.
     */
    @Listener(name = "enable-cassandra-backend-ip-naming", defaultValue = "false", description = "Use IP address for Cassandra backend naming instead of cluster name")
    public void setUseIpForCassandraNaming(String value) {
        // false is passed to getBoolean as the default. The result lands in a static field, so it
        // affects every instance and every reader of TransactionMonitorBase.enabled.
        TransactionMonitorBase.enabled=StringUtils.getBoolean(value,false);
    }

    /**
     * namespace is ignored. Only a propName that matches lookupStrings[0] has any effect, and any
     * other property is dropped.
     */
    public void servicePropertyChanged(String namespace, String propName, String propValue) {
        if (StringUtils.matches(propName, lookupStrings[0])) {
            setUseIpForCassandraNaming(propValue);
        }
    }

    /**
     * Only a one-character input is altered before decryptString; input of any other length passes
     * through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 102);
        }
        return chars;
    }

    /**
     * Uses its own five-value key cycle, which differs from the one in ThreadExecutionTimer, so
     * the two classes' helpers are not interchangeable. The result is interned.
     */
    private static String decryptString(char[] data) {
        for (int i = 0, l = data.length; i < l; ++i) {
            data[i] = (char) (data[i] ^ (
                    switch (i % 5) {
                        case 0 -> 23;
                        case 1 -> 48;
                        case 2 -> 50;
                        case 3 -> 75;
                        default -> 102;
                    }));
        }
        return new String(data).intern();
    }
}
