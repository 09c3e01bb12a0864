package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper;
import com.fenvetra.ee.util.spi.Counter;

public class HttpContext {
    private final int status;
    private final CacheMap<String, Counter> cache;

    public HttpContext(int status) {
        this(status, null);
    }

    public HttpContext(int status, CacheMap<String, Counter> cache) {
        this.status = status;
        this.cache = cache != null ? cache : new ConcurrentMapWrapper<String, Counter>();
    }

    public CacheMap<String, Counter> getCache() {
        return this.cache;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof HttpContext && ((HttpContext) o).status == this.status);
    }

    @Override
    public int hashCode() {
        return this.status;
    }
}
