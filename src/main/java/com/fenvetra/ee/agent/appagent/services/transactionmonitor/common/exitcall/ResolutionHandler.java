package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiscoveryResult;
import com.fenvetra.ee.rest.controller.request.PostRequest;

/**
 * Takes part in the business transaction registration exchange with the
 * controller for exit calls: adds the unresolved calls to the request and
 * applies the resolutions of the response.
 */
public interface ResolutionHandler {
    void populateRequest(PostRequest request);

    void processUpdate(DiscoveryResult result);
}
