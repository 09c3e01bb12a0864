package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.events.ResponsePiggyBackObject;

public interface BaseRequest {
    ResponsePiggyBackObject getPiggyBackObject();

    default String getSummary() {
        return String.valueOf(this);
    }
}
