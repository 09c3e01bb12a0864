/*
 * Adds JDBC interceptor rules for statement classes discovered at run time. The constructor
 * registers interceptor instances with the fast-interceptor boot registry. instrumentClass asks
 * JdbcDriverClassRegistry to record a class name and goes on only when that returns true. It then
 * stages pending work, adds one binding for each target-method group (statement, close, addBatch,
 * update-batch, and result-set methods when DbCamConfigListener is enabled), and syncs the rules.
 * It returns the registry's answer whether or not the rules were installed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractRuleSync;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.AbstractJdbcInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.AddBatchInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.CloseStatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.DbCamConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcDriverClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcInstrumentationRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.ResultSetInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.UpdateBatchInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class JdbcMonitoringModule extends AbstractRuleSync {
    private static final Logger logger2; 
    /**
     * Registry consulted in instrumentClass; its addPreparedStatementClassName result decides
     * whether rules get installed.
     */
    private final JdbcDriverClassRegistry interceptorProvider;
	private static final String[] strings = {xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars(""))};
	
	static {
        logger2 = Logger.getLogger(JdbcMonitoringModule.xorString(JdbcMonitoringModule.xorChars("")));
    }

	public JdbcMonitoringModule(InstrumentationContext iContext, JdbcDriverClassRegistry interceptorProvider) {
        super(logger2, iContext, false);
        this.interceptorProvider = interceptorProvider;
        // Interceptor instances are bound here, once per module, before instrumentClass adds any
        // rule that names their classes.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AbstractJdbcInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ResultSetInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CloseStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ResultSetInterceptor());
    }

    public boolean instrumentClass(String className) {
        if (logger2.isDebugEnabled()) {
            logger2.debug(strings[3] + className + "");
        }
        // A false result skips rule installation entirely, and the method only logs at debug
        // level.
        boolean liveLoaded = this.interceptorProvider.addPreparedStatementClassName(className);
        if (liveLoaded) {
            try {
                // The order here is stagePending, then every addRule, then syncRules, so the rules
                // are synced only after all bindings for the class have been added.
                this.stagePending();
                MethodMatcher matcher = new MethodMatcher(className, this.buildPrimaryTargets());
                this.addRule(new InterceptorBinding(matcher, AbstractJdbcInterceptor.class));
                MethodMatcher matcher2 = new MethodMatcher(className, this.buildSecondaryTargets());
                this.addRule(new InterceptorBinding(matcher2, CloseStatementInterceptor.class));
                MethodMatcher matcher3 = new MethodMatcher(className, this.buildTertiaryTargets());
                this.addRule(new InterceptorBinding(matcher3, AddBatchInterceptor.class));
                MethodMatcher matcher4 = new MethodMatcher(className, this.buildQuaternaryTargets());
                this.addRule(new InterceptorBinding(matcher4, UpdateBatchInterceptor.class));
                // Result-set methods come from JdbcInstrumentationRules and get a rule only while
                // DbCamConfigListener reports enabled. The check runs at instrumentation time, so
                // a class instrumented while it is off gets no result-set rule.
                if (DbCamConfigListener.isEnabled()) {
                    String[] methods = JdbcInstrumentationRules.getStrings();
                    MethodMatcher matcher5 = new MethodMatcher(className, methods);
                    this.addRule(new InterceptorBinding(matcher5, ResultSetInterceptor.class));
                }
                this.syncRules();
                logger2.info(JdbcMonitoringModule.strings[2] + className + "");
                return liveLoaded;
            }
            catch (BciEngineException2 exception) {
                // A BciEngineException2 from staging, adding or syncing is logged with this
                // class's simple name. The method still returns true, because liveLoaded was
                // already set.
                exception.log(logger2, this.getClass().getSimpleName() + JdbcMonitoringModule.strings[1]);
                // When JdbcInterceptorBase.debugFlag is set, control falls through to the debug
                // message below.
                if (!JdbcInterceptorBase.debugFlag) return liveLoaded;
            }
        }
        // Reached when the registry returned false, or after a caught failure with debugFlag set.
        if (!logger2.isDebugEnabled()) return liveLoaded;
        logger2.debug(JdbcMonitoringModule.strings[0] + className + JdbcMonitoringModule.strings[4]);
        return liveLoaded;
    }

    /**
     * Each build method returns the descriptor list of one JdbcTargetMethods group.
     * instrumentClass pairs them in order with AbstractJdbcInterceptor, CloseStatementInterceptor,
     * AddBatchInterceptor and UpdateBatchInterceptor.
     */
    List<MethodDescriptor> buildPrimaryTargets() {
        return JdbcTargetMethods.statementMethods().getDescriptors();
    }

    List<MethodDescriptor> buildSecondaryTargets() {
        return JdbcTargetMethods.closeMethods().getDescriptors();
    }

    List<MethodDescriptor> buildTertiaryTargets() {
        return JdbcTargetMethods.addBatchMethods().getDescriptors();
    }

    List<MethodDescriptor> buildQuaternaryTargets() {
        return JdbcTargetMethods.updateBatchMethods().getDescriptors();
    }
    
    // first step of decoding: a single-character string is pre-masked
    private static char[] xorChars(String value) {
        char[] source = value.toCharArray();
        if (source.length == 1) {
            int n = 0;
            // Only a one-character input is XORed with 'O' first; any other length passes through
            // unchanged.
            source[n] = (char)(source[n] ^ 'O');
        }
        return source;
    }

    // second step of decoding: XOR each character with a rotating five-value key
    private static String xorString(char[] encoded) {
        char[] result = encoded;
        int length = result.length;
        int i = 0;
        while (i < length) {
            int xorKey = i % 5;
            // The key cycles by i % 5 through 72, 124, 33, 127 and 'O'; for example index 3 uses
            // 127. The array is changed in place.
            result[i] = (char) (result[i] ^ (xorKey == 0 ? 72 : (xorKey == 1 ? 124 : (xorKey == 2 ? 33 : (xorKey == 3 ? 127 : 'O')))));
            ++i;
        }
        return new String(result).intern();
    }
}
