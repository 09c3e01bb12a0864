package com.fenvetra.ee.rest.controller.request;

public interface MessageRequest extends ServerRequest {
}
