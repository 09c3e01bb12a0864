package com.fenvetra.ee.rest.controller.request;

public interface ReportRequest extends ServerRequest {
}
