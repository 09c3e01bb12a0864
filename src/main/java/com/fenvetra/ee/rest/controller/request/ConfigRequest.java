package com.fenvetra.ee.rest.controller.request;

public interface ConfigRequest extends ServerRequest {
}
