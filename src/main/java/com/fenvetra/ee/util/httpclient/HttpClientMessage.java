package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.util.spi.ControllerContext;

public abstract class HttpClientMessage extends ControllerContext {
    public abstract String getMessage();

    public abstract Object getPayload();

    public abstract byte[] getBytes();

    public abstract boolean isClosed();

    public abstract boolean isEnabled();

    public abstract String getName();
}
