package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.IAtomicLong;

public class HttpErrorContext extends HttpContext {
    private final IAtomicLong lastUpdated;

    public HttpErrorContext(int status, CacheMap<String, Counter> cache, IAtomicLong lastUpdated) {
        super(status, cache);
        this.lastUpdated = lastUpdated;
    }

    public void touch() {
        this.lastUpdated.set(Clock.now());
    }

    public long getLastUpdated() {
        return this.lastUpdated.get();
    }
}
