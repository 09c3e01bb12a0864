package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.DiscoveryResolution;
import java.util.Map;

public class MatchPointDiscoveryConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private boolean enabled;
    private Object namingScheme;
    private ExcludeRule[] excludes;
    private DiscoveryNamingConfig namingConfig;
    private Map<String, String> namingSchemeProperties;
    private DiscoveryResolution discoveryResolution;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Object getNamingScheme() {
        return this.namingScheme;
    }

    public void setNamingScheme(Object namingScheme) {
        this.namingScheme = namingScheme;
    }

    public ExcludeRule[] getExcludes() {
        return this.excludes;
    }

    public void setExcludes(ExcludeRule[] excludes) {
        this.excludes = excludes;
    }

    public DiscoveryNamingConfig getNamingConfig() {
        return this.namingConfig;
    }

    public void setNamingConfig(DiscoveryNamingConfig namingConfig) {
        this.namingConfig = namingConfig;
    }

    public Map<String, String> getNamingSchemeProperties() {
        return this.namingSchemeProperties;
    }

    public void setNamingSchemeProperties(Map<String, String> namingSchemeProperties) {
        this.namingSchemeProperties = namingSchemeProperties;
    }

    public void setDiscoveryResolution(DiscoveryResolution discoveryResolution) {
        this.discoveryResolution = discoveryResolution;
    }

    public MatchPointDiscoveryConfig() {
    }

    public MatchPointDiscoveryConfig(boolean enabled, Object namingScheme, ExcludeRule[] excludes) {
        this.enabled = enabled;
        this.namingScheme = namingScheme;
        this.excludes = excludes;
    }
}
