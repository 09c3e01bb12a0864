package com.fenvetra.ee.rest.controller.request;



public interface BatchRequest extends ServerRequest {
}
