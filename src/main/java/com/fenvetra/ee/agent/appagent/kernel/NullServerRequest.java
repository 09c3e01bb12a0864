package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.controller.request.ServerRequest;

class NullServerRequest implements ServerRequest {
    static final String SUMMARY = "no controller request factory";

    public ResponsePiggyBackObject getPiggyBackObject() {
        return null;
    }

    public String getSummary() {
        return SUMMARY;
    }
}
