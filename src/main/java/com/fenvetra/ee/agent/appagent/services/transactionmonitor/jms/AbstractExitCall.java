package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCollection;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exit call of a JMS send or publish: the backend is named after the destination
 * and the vendor, or by the first JMS backend definition that matches.
 */
public class AbstractExitCall extends AbstractExitCallInterceptor2 {
    private static final Logger logger = Logger.getLogger(AbstractExitCall.class.getName());
    private static final String[] PROPERTY_KEYS = { JMSExitCallConstants.DESTINATION_NAME.name(),
            JMSExitCallConstants.DESTINATION_TYPE.name(), JMSExitCallConstants.VENDOR.name() };
    private static volatile ExitCallCollection exitCalls = new ExitCallCollection();
    public static int guardFlag;

    protected final ExitCallConfig exitCall;
    private BackendDefinition definition;

    public AbstractExitCall(MethodExecutionEnvironment env, ExitCallConfig exitCall) {
        super(env);
        this.exitCall = exitCall;
    }

    public static void applyExitCalls(List<BackendDefinition> definitionList, boolean enabled) {
        exitCalls = new ExitCallCollection(enabled, definitionList, BackendDefinition.getDefault());
    }

    @Override
    public boolean isEnabled() {
        return exitCalls.isEnabled();
    }

    public String[] createCommandArgs() {
        return new String[PROPERTY_KEYS.length];
    }

    @Override
    public String[] getParameterNames() {
        return createCommandArgs();
    }

    public String resolveProperty(BackendNamingStrategy namingStrategy, ExitCallContext exitCallContext, Object obj) {
        String name = namingStrategy.getName();
        if (JMSExitCallConstants.DESTINATION_NAME.name().equals(name)) {
            return this.exitCall.getDestinationName();
        }
        if (JMSExitCallConstants.DESTINATION_TYPE.name().equals(name)) {
            return this.exitCall.getDestinationType() != null ? this.exitCall.getDestinationType().name() : null;
        }
        if (JMSExitCallConstants.VENDOR.name().equals(name)) {
            return this.exitCall.getVendor();
        }
        throw new IllegalStateException("Unknown JMS backend property " + name);
    }

    @Override
    public String formatParameter(BackendNamingStrategy namingStrategy, ExitCallContext exitCallContext, Object obj) {
        return resolveProperty(namingStrategy, exitCallContext, obj);
    }

    public BackendKey buildExitCall() {
        List<BackendDefinition> definitions = exitCalls.getDefinitions();
        if (exitCalls.isDefaultNaming() || definitions == null || definitions.isEmpty()) {
            return createBackendKey(this.exitCall.getVendor() + ":" + this.exitCall.getDestinationName());
        }
        ExitCallContext exitCallContext = TransactionMonitorService.getTransactionMonitor().getCurrentExitCallContext();
        String[] commandArgs = createCommandArgs();
        Object invoked = this.environment.getInvokedObject();
        this.definition = findMatchingDefinition(definitions, commandArgs, exitCallContext, invoked);
        if (this.definition == null) {
            return null;
        }
        return createBackendKey(resolveBackendName(this.definition, commandArgs, exitCallContext, invoked));
    }

    @Override
    public BackendKey createExitCall() {
        return buildExitCall();
    }

    protected Map<String, String> buildExitCallProperties(ExitCallContext exitCallContext) throws Exception {
        if (this.definition != null) {
            return collectDefinitionProperties(createCommandArgs(), this.definition, exitCallContext,
                    this.environment.getInvokedObject());
        }
        Map<String, String> properties = new HashMap<>();
        properties.put(JMSExitCallConstants.DESTINATION_NAME.name(), this.exitCall.getDestinationName());
        if (this.exitCall.getDestinationType() != null) {
            properties.put(JMSExitCallConstants.DESTINATION_TYPE.name(), this.exitCall.getDestinationType().name());
        }
        properties.put(JMSExitCallConstants.VENDOR.name(), this.exitCall.getVendor());
        if (logger.isDebugEnabled()) {
            logger.debug("JMS exit call properties " + properties);
        }
        return properties;
    }

    @Override
    protected Map<String, String> getProperties(ExitCallContext exitCallContext) throws Exception {
        return buildExitCallProperties(exitCallContext);
    }

    protected String resolveDisplayName(Map<String, String> properties, Map<String, String> additionalProperties) {
        if (this.definition == null) {
            return this.exitCall.getVendor() + "-" + properties.get(JMSExitCallConstants.DESTINATION_NAME.name());
        }
        if (properties == null || properties.isEmpty()) {
            return this.definition.getName();
        }
        return formatDisplayName(PROPERTY_KEYS, new String[PROPERTY_KEYS.length], properties, this.definition);
    }

    @Override
    protected String formatProperties(Map<String, String> properties, Map<String, String> additionalProperties) {
        return resolveDisplayName(properties, additionalProperties);
    }

    protected BackendKey createBackendKey(String key) {
        return createExitCallForKey(key);
    }

    protected BackendDefinition findMatchingDefinition(List<BackendDefinition> definitions, String[] args,
            ExitCallContext exitCallContext, Object invoked) {
        return selectMatchingRule(definitions, args, exitCallContext, invoked);
    }

    protected String resolveBackendName(BackendDefinition backendDefinition, String[] args,
            ExitCallContext exitCallContext, Object invoked) {
        return buildNameFromRule(backendDefinition, args, exitCallContext, invoked);
    }

    protected Map<String, String> collectDefinitionProperties(String[] args, BackendDefinition backendDefinition,
            ExitCallContext exitCallContext, Object invoked) {
        return extractParameters(args, backendDefinition, exitCallContext, invoked);
    }

    protected String formatDisplayName(String[] labels, String[] values, Map<String, String> properties,
            BackendDefinition backendDefinition) {
        return composeName(labels, values, properties, backendDefinition);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }
}
