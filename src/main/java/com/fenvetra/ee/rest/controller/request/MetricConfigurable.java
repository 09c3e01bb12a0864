package com.fenvetra.ee.rest.controller.request;

public interface MetricConfigurable extends ServerRequest {
}
