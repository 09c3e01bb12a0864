package com.fenvetra.ee.rest.controller.request;

public interface ConnectionRequest extends ServerRequest {
}
