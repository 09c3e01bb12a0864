package com.fenvetra.ee.rest.controller.request;

public interface UploadRequest extends ConnectionRequest {
}
