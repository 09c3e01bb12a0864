package com.fenvetra.ee.controller.api.dto.memory;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class CustomCacheConfiguration extends APersistentObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private boolean enabled;
    private POJOObjectConfiguration cacheObject;
    private POJOMethodDefinition[] getFromCacheMethods;
    private POJOMethodDefinition[] setToCacheMethods;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public POJOObjectConfiguration getCacheObject() {
        return this.cacheObject;
    }

    public POJOMethodDefinition[] getGetFromCacheMethods() {
        return this.getFromCacheMethods;
    }

    public POJOMethodDefinition[] getSetToCacheMethods() {
        return this.setToCacheMethods;
    }

}
