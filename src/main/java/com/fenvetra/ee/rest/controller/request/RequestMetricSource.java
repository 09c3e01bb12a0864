package com.fenvetra.ee.rest.controller.request;

public interface RequestMetricSource extends ServerRequest {
}
