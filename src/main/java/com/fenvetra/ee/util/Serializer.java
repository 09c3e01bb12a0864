package com.fenvetra.ee.util;

import java.io.IOException;

public interface Serializer {
    byte[] serialize(Object obj) throws IOException;

    Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException;

    String getFormatName();
}
