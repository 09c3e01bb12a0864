package com.fenvetra.ee.rest.controller.request;

public interface FetchRequest extends ServerRequest {
}
