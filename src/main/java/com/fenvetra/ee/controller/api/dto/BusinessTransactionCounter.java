package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import java.util.concurrent.atomic.AtomicLong;

public class BusinessTransactionCounter {
    private String name;
    private BusinessTransactionType type;

    private final AtomicLong count = new AtomicLong();

    public BusinessTransactionCounter(String name, BusinessTransactionType type) {
        this.name = name;
        this.type = type;
    }

    public long increment() {
        return this.count.incrementAndGet();
    }

    public long getCount() {
        return this.count.get();
    }
}
