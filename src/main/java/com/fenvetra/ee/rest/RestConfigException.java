package com.fenvetra.ee.rest;

public class RestConfigException extends RestException {
    private static final long serialVersionUID = 1L;

    public RestConfigException(Throwable cause) {
        super(cause);
    }
}
