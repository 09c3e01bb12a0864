package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.rest.controller.request.FetchRequest;

class NullFetchRequest extends NullServerRequest implements FetchRequest {
}
