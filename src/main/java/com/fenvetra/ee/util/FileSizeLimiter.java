package com.fenvetra.ee.util;

import java.io.File;

public interface FileSizeLimiter {
    void limit(File[] files, long maxBytes, String reason);
}
