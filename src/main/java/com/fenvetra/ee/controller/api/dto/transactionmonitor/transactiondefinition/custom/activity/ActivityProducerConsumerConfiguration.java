package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class ActivityProducerConsumerConfiguration implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String activityType;
    private POJOMethodDefinition instrumentationConfig;
    private CustomActivityConfig instrumentationPointValidatorConfig;
    private CorrelationConfiguration correlationConfiguration;
    private CorrelationConfiguration endSegmentCorrelationConfig;
    private MethodInvocationDataGathererConfig[] exitIdentifiers;
    private MethodInvocationDataGathererConfig pointerToPayloadCollection;
    private CustomExitPointDefinition exitPointDefinition;
    private boolean activityProducer;
    private boolean activityDemarcator;
    private boolean activityProcessedInLoop;
    private boolean inProcess;
    private boolean splitExit;
    private boolean pojoEntry;
    private boolean startMultithreadedTransaction;
    private boolean endMultithreadedTransaction;
    private boolean identifyTransaction;
    private boolean onMethodEnd;
    private boolean doNotResolve;
    private boolean usePayloadForExitCallNaming;

    public String getActivityType() {
        return this.activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public POJOMethodDefinition getInstrumentationConfig() {
        return this.instrumentationConfig;
    }

    public void setInstrumentationConfig(POJOMethodDefinition instrumentationConfig) {
        this.instrumentationConfig = instrumentationConfig;
    }

    public CustomActivityConfig getInstrumentationPointValidatorConfig() {
        return this.instrumentationPointValidatorConfig;
    }

    public CorrelationConfiguration getCorrelationConfiguration() {
        return this.correlationConfiguration;
    }

    public void setCorrelationConfiguration(CorrelationConfiguration correlationConfiguration) {
        this.correlationConfiguration = correlationConfiguration;
    }

    public CorrelationConfiguration getEndSegmentCorrelationConfig() {
        return this.endSegmentCorrelationConfig;
    }

    public MethodInvocationDataGathererConfig[] getExitIdentifiers() {
        return this.exitIdentifiers;
    }

    public MethodInvocationDataGathererConfig getPointerToPayloadCollection() {
        return this.pointerToPayloadCollection;
    }

    public CustomExitPointDefinition getExitPointDefinition() {
        return this.exitPointDefinition;
    }

    public boolean isActivityProducer() {
        return this.activityProducer;
    }

    public void setActivityProducer(boolean activityProducer) {
        this.activityProducer = activityProducer;
    }

    public boolean isActivityDemarcator() {
        return this.activityDemarcator;
    }

    public void setActivityDemarcator(boolean activityDemarcator) {
        this.activityDemarcator = activityDemarcator;
    }

    public boolean isActivityProcessedInLoop() {
        return this.activityProcessedInLoop;
    }

    public void setActivityProcessedInLoop(boolean activityProcessedInLoop) {
        this.activityProcessedInLoop = activityProcessedInLoop;
    }

    public boolean isInProcess() {
        return this.inProcess;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    public boolean isSplitExit() {
        return this.splitExit;
    }

    public void setSplitExit(boolean splitExit) {
        this.splitExit = splitExit;
    }

    public boolean isPojoEntry() {
        return this.pojoEntry;
    }

    public void setPojoEntry(boolean pojoEntry) {
        this.pojoEntry = pojoEntry;
    }

    public boolean isStartMultithreadedTransaction() {
        return this.startMultithreadedTransaction;
    }

    public void setStartMultithreadedTransaction(boolean startMultithreadedTransaction) {
        this.startMultithreadedTransaction = startMultithreadedTransaction;
    }

    public boolean isEndMultithreadedTransaction() {
        return this.endMultithreadedTransaction;
    }

    public void setEndMultithreadedTransaction(boolean endMultithreadedTransaction) {
        this.endMultithreadedTransaction = endMultithreadedTransaction;
    }

    public boolean isIdentifyTransaction() {
        return this.identifyTransaction;
    }

    public void setIdentifyTransaction(boolean identifyTransaction) {
        this.identifyTransaction = identifyTransaction;
    }

    public boolean isOnMethodEnd() {
        return this.onMethodEnd;
    }

    public void setOnMethodEnd(boolean onMethodEnd) {
        this.onMethodEnd = onMethodEnd;
    }

    public boolean isDoNotResolve() {
        return this.doNotResolve;
    }

    public boolean isUsePayloadForExitCallNaming() {
        return this.usePayloadForExitCallNaming;
    }
}
