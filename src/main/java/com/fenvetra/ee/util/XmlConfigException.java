package com.fenvetra.ee.util;

public class XmlConfigException extends Exception {
    public XmlConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public XmlConfigException(Throwable cause) {
        super(cause);
    }
}
