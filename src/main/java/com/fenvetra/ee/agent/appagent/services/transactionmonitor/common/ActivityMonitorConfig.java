package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHook;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CorrelationConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;

/**
 * The rule of a custom activity (producer, consumer or demarcator) that an
 * interceptor runs with: where the payload is found, how the correlation is
 * read from or written to it, the validators and the naming rules.
 */
public class ActivityMonitorConfig extends CorrelationConfiguration implements InterceptorHook {

    public static int controlFlag;
    public static int flipCounter;
    public static int flowControl;
    public static int flowState;
    public static int mode;
    public static int branchFlag;

    private ActivityMonitorConfig parent;
    private boolean enabled;
    private String activityType;
    private CustomActivityNamingRule[] namingRules;
    private CustomActivityConfig instrumentationValidator;
    private CustomActivityConfig correlationValidator;
    private CustomActivityConfig validatorConfig;
    private CorrelationConfiguration endSegmentCorrelationConfig;
    private MethodInvocationDataGathererConfig dataGathererConfig;
    private MethodInvocationDataGathererConfig[] dataGathererConfigs;
    private MethodInvocationDataGathererConfig pointerToPayloadCollection;
    private MethodInvocationDataGathererConfig[] exitIdentifiers;
    private StringMatch filter;
    private boolean gathererCheck;
    private boolean doNotResolve;
    private boolean identifyTransaction;
    private boolean onMethodEnd;
    private boolean usePayloadForExitCallNaming;

    public void copyFrom(ActivityMonitorConfig base) {
        this.parent = base;
        this.enabled = base.enabled;
        this.activityType = base.activityType;
        if (this.namingRules == null) {
            this.namingRules = base.namingRules;
        }
        this.instrumentationValidator = base.instrumentationValidator;
        this.correlationValidator = base.correlationValidator;
        this.validatorConfig = base.validatorConfig;
        this.endSegmentCorrelationConfig = base.endSegmentCorrelationConfig;
        this.dataGathererConfig = base.dataGathererConfig;
        this.dataGathererConfigs = base.dataGathererConfigs;
        this.pointerToPayloadCollection = base.pointerToPayloadCollection;
        this.exitIdentifiers = base.exitIdentifiers;
        this.filter = base.filter;
        this.gathererCheck = base.gathererCheck;
        this.doNotResolve = base.doNotResolve;
        this.identifyTransaction = base.identifyTransaction;
        this.onMethodEnd = base.onMethodEnd;
        this.usePayloadForExitCallNaming = base.usePayloadForExitCallNaming;
        setPayloadPointerConfig(base.getPayloadPointerConfig());
        setCorrelationPointValidatorConfig(base.getCorrelationPointValidatorConfig());
        setInstrumentationPointValidatorConfig(base.getInstrumentationPointValidatorConfig());
        setAccessType(base.getAccessType());
        setAccessMethod(base.getAccessMethod());
        setParamClasses(base.getParamClasses());
        setFieldName(base.getFieldName());
        setHeaderKey(base.getHeaderKey());
        setCrcAutoPurgeTimeout(base.getCrcAutoPurgeTimeout());
        setInstrumentationConfig(base.getInstrumentationConfig());
    }

    public ActivityMonitorConfig getParent() {
        return this.parent;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public String getExitPointName() {
        return this.activityType;
    }

    public CustomActivityNamingRule[] getNameConfig() {
        return this.namingRules;
    }

    public void setNamingRules(CustomActivityNamingRule[] namingRules) {
        this.namingRules = namingRules;
    }

    public void setInstrumentationValidator(CustomActivityConfig instrumentationValidator) {
        this.instrumentationValidator = instrumentationValidator;
    }

    public void setCorrelationValidator(CustomActivityConfig correlationValidator) {
        this.correlationValidator = correlationValidator;
    }

    public void setValidatorConfig(CustomActivityConfig validatorConfig) {
        this.validatorConfig = validatorConfig;
    }

    public CustomActivityConfig getConditions() {
        return this.instrumentationValidator;
    }

    public CustomActivityConfig getMatchConditions() {
        return this.validatorConfig != null ? this.validatorConfig : this.instrumentationValidator;
    }

    public CustomActivityConfig getReportConditions() {
        return this.correlationValidator;
    }

    public CustomActivityConfig getActivityConfig() {
        return this.correlationValidator;
    }

    public CorrelationConfiguration getSettings() {
        return this.endSegmentCorrelationConfig != null ? this.endSegmentCorrelationConfig : this;
    }

    public void setEndSegmentCorrelationConfig(CorrelationConfiguration endSegmentCorrelationConfig) {
        this.endSegmentCorrelationConfig = endSegmentCorrelationConfig;
    }

    public void setDataGathererConfig(MethodInvocationDataGathererConfig dataGathererConfig) {
        this.dataGathererConfig = dataGathererConfig;
    }

    public void setDataGathererConfigs(MethodInvocationDataGathererConfig[] dataGathererConfigs) {
        this.dataGathererConfigs = dataGathererConfigs;
    }

    public void setPointerToPayloadCollection(MethodInvocationDataGathererConfig pointerToPayloadCollection) {
        this.pointerToPayloadCollection = pointerToPayloadCollection;
    }

    public MethodInvocationDataGathererConfig getGatherer() {
        return this.dataGathererConfig != null ? this.dataGathererConfig : getPayloadPointerConfig();
    }

    public MethodInvocationDataGathererConfig getContainerGatherer() {
        return this.pointerToPayloadCollection;
    }

    public MethodInvocationDataGathererConfig getElementGatherer() {
        return getPayloadPointerConfig();
    }

    public void setExitIdentifiers(MethodInvocationDataGathererConfig[] exitIdentifiers) {
        this.exitIdentifiers = exitIdentifiers;
    }

    public MethodInvocationDataGathererConfig[] getNameGathererConfigs() {
        return this.exitIdentifiers != null ? this.exitIdentifiers : this.dataGathererConfigs;
    }

    public void setFilter(StringMatch filter) {
        this.filter = filter;
    }

    public void setGathererCheck(boolean gathererCheck) {
        this.gathererCheck = gathererCheck;
    }

    public boolean isMatch() {
        return this.gathererCheck;
    }

    public void setDoNotResolve(boolean doNotResolve) {
        this.doNotResolve = doNotResolve;
    }

    public void setIdentifyTransaction(boolean identifyTransaction) {
        this.identifyTransaction = identifyTransaction;
    }

    public boolean appliesToTransaction() {
        return this.identifyTransaction;
    }

    public boolean isStartTransaction() {
        return this.identifyTransaction && !this.doNotResolve;
    }

    public void setOnMethodEnd(boolean onMethodEnd) {
        this.onMethodEnd = onMethodEnd;
    }

    public boolean isOnMethodEnd() {
        return this.onMethodEnd;
    }

    public boolean isReportOnMethodEnd() {
        return this.onMethodEnd;
    }

    public boolean isTagOnMethodEnd() {
        return this.onMethodEnd;
    }

    public boolean runsOnExit() {
        return this.onMethodEnd;
    }

    public void setUsePayloadForExitCallNaming(boolean usePayloadForExitCallNaming) {
        this.usePayloadForExitCallNaming = usePayloadForExitCallNaming;
    }

    public boolean isNameFromExternalObject() {
        return this.usePayloadForExitCallNaming;
    }

    public boolean isSuffixed() {
        return this.usePayloadForExitCallNaming;
    }

    public String getInvocationType() {
        return getAccessType();
    }

    public String getMethodName() {
        return getAccessMethod();
    }

    public String getMethodArgument() {
        return getHeaderKey();
    }

    public boolean isChainMethod() {
        return getAccessType() != null;
    }

    public Class[] getArgumentTypes() {
        Class[] types = getParamClasses();
        return types == null || types.length == 0 ? null : types;
    }

    /** @return the correlation settings of this activity (the configuration itself) */
    public CorrelationConfiguration getCorrelationConfiguration() {
        return this;
    }
}
