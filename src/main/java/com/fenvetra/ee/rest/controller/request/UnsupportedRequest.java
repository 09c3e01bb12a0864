package com.fenvetra.ee.rest.controller.request;

public interface UnsupportedRequest extends ServerRequest {
}
