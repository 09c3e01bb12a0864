package com.fenvetra.ee.rest;

public class RestException extends Exception {
    private static final long serialVersionUID = 1L;

    public RestException(String message) {
        super(message);
    }

    public RestException(Throwable cause) {
        super(cause);
    }
}
