package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.request.PostRequest;

import java.util.Collection;
import java.util.Collections;

/**
 * What the controller answered to a business transaction registration: the
 * transactions it registered, disabled and ignored, and the exit calls still
 * unresolved.
 */
public class DiscoveryResult {
    private final PostRequest response;

    public DiscoveryResult(PostRequest response) {
        this.response = response;
    }

    public Collection<BusinessTransaction> getDiscovered() {
        return nonNull(this.response.getDiscovered());
    }

    public Collection<BusinessTransaction> getDisabled() {
        return nonNull(this.response.getDisabled());
    }

    public Collection<BusinessTransaction> getIgnored() {
        return nonNull(this.response.getIgnored());
    }

    public Collection getUnresolvedCalls() {
        Collection calls = this.response.getUnresolvedCalls();
        return calls != null ? calls : Collections.emptyList();
    }

    private static Collection<BusinessTransaction> nonNull(Collection<BusinessTransaction> transactions) {
        return transactions != null ? transactions : Collections.<BusinessTransaction>emptyList();
    }
}
