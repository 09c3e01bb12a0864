/*
 * Adapts the proxy agent base to Python applications. It reports the Python agent,
 * business-transaction and entry-point types, and installs a PythonWebProxy for the Python web
 * entry point. It also turns controller settings into protobuf messages for transaction matching,
 * backends and errors. getTransactionConfig and buildBackendConfig share the static toggle with
 * the static AFastMethodInterceptor.flowFlag, each flipping one of the two depending on the other.
 * Several request and metric hooks from the base class are left empty here.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.agent.ProtobufConfig;
import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointConfigurator;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.PythonErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

public class PythonAgentProxy extends ProxyAgentBase {
    static final Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * Read at the start of getTransactionConfig and buildBackendConfig, and flipped by
     * getTransactionConfig whenever flowFlag is set. When it is true, buildBackendConfig handles
     * only one map entry.
     */
    public static boolean toggle;
    /**
     * strings[0] to strings[3] are the messages returned by formatMessage, and strings[4] prefixes
     * the log line for backend keys.
     */
    private static final String[] strings = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    @Override
    public void registerInterceptors(EntryPointConfigurator[] entryPointConfigurators, ExitPointConfigurator[] exitPointConfigurators,
                                     CacheMap<String, ExitPointConfigurator> bizTxnDeciders) {
        // The base registrations run first, so the Python web slot set next is the one left in the
        // array.
        super.registerInterceptors(entryPointConfigurators, exitPointConfigurators, bizTxnDeciders);

        // Indexed by enum ordinal, so the array must be longer than that ordinal.
        entryPointConfigurators[TransactionEntryPointType.PYTHON_WEB.ordinal()]
                = new PythonWebProxy();
    }

    @Override
    public AgentType getAgentType() {
        return AgentType.PYTHON_APP_AGENT;
    }

    /**
     * Get the TransactionConfig for this agent.
     */
    @Override
    public PHPAgentProtobufs.TransactionConfig getTransactionConfig() {
        // Captured before building so that the flip below is based on the value at entry.
        boolean toggleValue = toggle;
        PHPAgentProtobufs.TransactionConfig.Builder builder = PHPAgentProtobufs.TransactionConfig.newBuilder();

        TransactionMatchPointConfig web = getMatchPointConfig(TransactionEntryPointType.PYTHON_WEB);
        // Sets the type on the config object returned by getMatchPointConfig before it is copied
        // into the builder.
        web.setEntryPointType(TransactionEntryPointType.PYTHON_WEB);

        ProtobufConfig.applyMatchPointConfig(builder, web);

        PHPAgentProtobufs.TransactionConfig toret = builder.build();

        // Flips toggle only when flowFlag is set, so a later buildBackendConfig call sees the new
        // value.
        if(AFastMethodInterceptor.flowFlag) toggle = !toggleValue;
        
        return toret;
    }

    /**
     * Config requests, BT metrics and the request hooks further down are accepted with no effect
     * for this agent.
     */
    @Override
    public void applyConfigRequest(PHPAgentProtobufs.ConfigRequest proto) {
    }

    @Override
    public void reportBtMetrics(TransactionContext2 btMetricsHolder, PHPAgentProtobufs.BTMetrics protoMetrics) {
    }

    @Override
    public PHPAgentProtobufs.ErrorConfig.Builder buildErrorConfig(ErrorConfiguration errorConf) {
        // Throws ClassCastException if given any other ErrorConfiguration subtype.
        PythonErrorConfiguration perrorConfig = (PythonErrorConfiguration) errorConf;
        return PythonErrorConfigBuilder.create(perrorConfig);
    }

    @Override
    public void applyRequest(ConfigRequest2 request) {
        return;
    }

    @Override
    public void handleRequest(ConfigRequest2 request) {
    }

    /**
     * Returns null, so no call-graph request is produced for this agent.
     */
    @Override
    public PHPAgentProtobufs.ProcessCallGraphRequest buildCallGraphRequest() {
        return null;
    }

    @Override
    public void flushPending() {
    }

    @Override
    public BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.PYTHON_WEB;
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.PYTHON_WEB;
    }

    /**
     * Translates the backend config for the agent
     */
    @Override
    public BackendCfg.BackendConfig buildBackendConfig(Map<String, List<BackendCfg.BackendRule>> exitPointBackendsMap) {
        // The value at entry governs the whole loop, even if toggle changes meanwhile.
        boolean toggleValue = toggle;
        BackendCfg.BackendConfig.Builder backendConfig = BackendCfg.BackendConfig.newBuilder();
        BackendCfg.BackendConfig.Python.Builder pythonConfig = BackendCfg.BackendConfig.Python.newBuilder();

        for (Map.Entry<String, List<BackendCfg.BackendRule>> entry : exitPointBackendsMap.entrySet()) {
            // With toggle false, a key matching CACHE, DB or HTTP adds its rules to that list and
            // leaves the block, and any other key is logged. Example: keys CACHE and DB put their
            // rules in the cache and database lists, while a key such as QUEUE is only logged.
            handled:
            {
                if (TransactionExitPointType.CACHE.name().equals(entry.getKey())) {
                    pythonConfig.addAllCacheBackendConfig(entry.getValue());
                    // With toggle true, a CACHE entry also flips flowFlag and then falls through
                    // to the remaining checks and the log line.
                    if(!toggleValue) break handled;
                    AFastMethodInterceptor.flowFlag = !AFastMethodInterceptor.flowFlag;
                }
                if (TransactionExitPointType.DB.name().equals(entry.getKey())) {
                    pythonConfig.addAllDbBackendConfig(entry.getValue());
                    if(!toggleValue) break handled;
                }
                if (TransactionExitPointType.HTTP.name().equals(entry.getKey())) {
                    pythonConfig.addAllHttpBackendConfig(entry.getValue());
                    if(!toggleValue) break handled;
                }
                logger.info(strings[4] + entry.getKey());
            }
            // With toggle true the loop ends after the first entry, in the map's iteration order.
            if(toggleValue) break;
        }

        // The Python definition is set even when the map is empty, which gives a Python section
        // with no rules.
        backendConfig.setPythonDefinition(pythonConfig);

        return backendConfig.build();
    }

    @Override
    public String formatMessage(Object instance, String className, String methodName, Object[] events, int index) {
        // events[0] must be a PHPAgentProtobufs.Error; the other arguments are not used.
        PHPAgentProtobufs.Error error = (PHPAgentProtobufs.Error) events[0];
        if (error.hasPythonErrorThreshold()) {
            // caseIndex maps the threshold enum's ordinal to cases 1 to 4, each returning one
            // fixed message. Any other mapping, or an error without a Python threshold, yields
            // null.
            switch (ErrorThresholdIndex.caseIndex[error.getPythonErrorThreshold().ordinal()]) {
                case 1:
                    return strings[1];
                case 2:
                    return strings[0];
                case 3:
                    return strings[3];
                case 4:
                    return strings[2];
                default:
                    break;
            }
        }

        return null;
    }

    // Strings shorter than two characters also get their first character masked.
    private static char[] toChars(String val) {
        char[] chars = val.toCharArray();
        if(chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 107);
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five values chosen by index modulo 5 and returns
     * the interned string. The input array is overwritten.
     */
    private static String decode(char[] chars) {
        char[] toret = chars;
        int max = chars.length;

        for(int i = 0; max > i; ++i) {
            char c = chars[i];
            switch(i % 5) {
                case 0:
                    chars[i] = (char)(c ^ 70);
                    break;
                case 1:
                    chars[i] = (char)(c ^ 53);
                    break;
                case 2:
                    chars[i] = (char)(c ^ 116);
                    break;
                case 3:
                    chars[i] = (char)(c ^ 104);
                    break;
                default:
                    chars[i] = (char)(c ^ 107);
            }
        }

        return new String(toret).intern();
    }
}
