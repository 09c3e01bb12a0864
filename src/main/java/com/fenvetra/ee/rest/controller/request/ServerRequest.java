package com.fenvetra.ee.rest.controller.request;

public interface ServerRequest extends BaseRequest {
}
