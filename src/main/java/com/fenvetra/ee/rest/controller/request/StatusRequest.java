package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.spi.ControllerContext;

public interface StatusRequest extends ServerRequest {
    ControllerContext send();
}
