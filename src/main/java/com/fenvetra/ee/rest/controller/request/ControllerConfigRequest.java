package com.fenvetra.ee.rest.controller.request;

public interface ControllerConfigRequest extends ServerRequest {
}
