package com.fenvetra.ee.rest;

public class RestRequestException extends RestException {
    private static final long serialVersionUID = 1L;

    public RestRequestException(String message) {
        super(message);
    }

    public RestRequestException(Throwable cause) {
        super(cause);
    }
}
