package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class InstrumentationPoint implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private POJOMethodDefinition methodDefinition;
    private MethodInvocationDataGathererConfig[] dataGathererConfigurations;
    private InfoPointMetricDefinition[] customMetricDefinitions;

    public POJOMethodDefinition getMethodDefinition() {
        return this.methodDefinition;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition) {
        this.methodDefinition = methodDefinition;
    }

    public MethodInvocationDataGathererConfig[] getDataGathererConfigurations() {
        return this.dataGathererConfigurations;
    }

    public void setDataGathererConfigurations(MethodInvocationDataGathererConfig[] dataGathererConfigurations) {
        this.dataGathererConfigurations = dataGathererConfigurations;
    }

    public InfoPointMetricDefinition[] getCustomMetricDefinitions() {
        return this.customMetricDefinitions;
    }

    public void setCustomMetricDefinitions(InfoPointMetricDefinition[] customMetricDefinitions) {
        this.customMetricDefinitions = customMetricDefinitions;
    }

    public void setDataGathererConfigurations() {
        this.dataGathererConfigurations = new MethodInvocationDataGathererConfig[0];
    }

    public InstrumentationPoint copy() {
        InstrumentationPoint copy = new InstrumentationPoint();
        copy.setMethodDefinition(this.methodDefinition);
        if (this.dataGathererConfigurations != null) {
            MethodInvocationDataGathererConfig[] configs = new MethodInvocationDataGathererConfig[this.dataGathererConfigurations.length];
            for (int i = 0; i < configs.length; i++) {
                configs[i] = this.dataGathererConfigurations[i].deepCopy();
            }
            copy.setDataGathererConfigurations(configs);
        }
        copy.setCustomMetricDefinitions(this.customMetricDefinitions == null ? null : this.customMetricDefinitions.clone());
        return copy;
    }
}
