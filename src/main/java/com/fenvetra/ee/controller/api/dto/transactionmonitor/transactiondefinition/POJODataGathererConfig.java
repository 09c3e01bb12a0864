package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.Application;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class POJODataGathererConfig extends ADataGathererConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private POJOMethodDefinition definition;
    private MethodInvocationDataGathererConfig[] methodDataGathererConfigs;

    public POJOMethodDefinition getDefinition() {
        return this.definition;
    }

    public void setDefinition(POJOMethodDefinition definition) {
        this.definition = definition;
    }

    public MethodInvocationDataGathererConfig[] getMethodDataGathererConfigs() {
        return this.methodDataGathererConfigs;
    }

    public void setMethodDataGathererConfigs(MethodInvocationDataGathererConfig[] methodDataGathererConfigs) {
        this.methodDataGathererConfigs = methodDataGathererConfigs;
    }

    @Override
    public ADataGathererConfig deepCopy(Application application) {
        POJODataGathererConfig copy = new POJODataGathererConfig();
        copy.setApplicationId(application.getId());
        copy.setName(getName());
        copy.setAttachToNewDiscoveredBTs(isAttachToNewDiscoveredBTs());
        copy.setEnabledForApm(isEnabledForApm());
        copy.setEnabledForAnalytics(isEnabledForAnalytics());
        copy.setDefinition(this.definition);
        if (this.methodDataGathererConfigs != null) {
            MethodInvocationDataGathererConfig[] configs = new MethodInvocationDataGathererConfig[this.methodDataGathererConfigs.length];
            for (int i = 0; i < configs.length; i++) {
                configs[i] = this.methodDataGathererConfigs[i].deepCopy();
            }
            copy.setMethodDataGathererConfigs(configs);
        }
        return copy;
    }
}
