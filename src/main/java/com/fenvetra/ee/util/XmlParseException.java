package com.fenvetra.ee.util;

public class XmlParseException extends Exception {
    public XmlParseException(Throwable cause) {
        super(cause);
    }
}
