package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The backend naming rules configured for one kind of exit call. Without
 * configured rules the default rule names every call.
 */
public class ExitCallCollection {
    private final boolean enabled;
    private final List<BackendDefinition> rules;
    private final boolean defaultOnly;

    public ExitCallCollection() {
        this(true, null, null);
    }

    public ExitCallCollection(boolean enabled, List<BackendDefinition> definitions, BackendDefinition defaultRule) {
        this.enabled = enabled;
        List<BackendDefinition> list = new ArrayList<BackendDefinition>();
        if (definitions != null) {
            list.addAll(definitions);
        }
        this.defaultOnly = list.isEmpty();
        if (this.defaultOnly && defaultRule != null) {
            list.add(defaultRule);
        }
        this.rules = Collections.unmodifiableList(list);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public List<BackendDefinition> getRules() {
        return this.rules;
    }

    public List<BackendDefinition> getBackends() {
        return this.rules;
    }

    public List<BackendDefinition> getDefinitions() {
        return this.rules;
    }

    public boolean isMatchingDisabled() {
        return this.rules.size() <= 1;
    }

    public boolean isDefaultNaming() {
        return this.defaultOnly;
    }

    public boolean useDefaultNaming() {
        return this.defaultOnly;
    }

    public boolean useDefaultBackend() {
        return this.defaultOnly;
    }

    /** @return true when backends of this kind are not to be named by the rules (the collection is off) */
    public boolean isBackendNamingDisabled() {
        return !this.enabled;
    }

    /**
     * @return true when configured (non-default) rules name the calls, so the
     *         name taken from the call itself overrides the default naming
     */
    public boolean isNameOverrideEnabled() {
        return this.enabled && !this.defaultOnly;
    }
}
