package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives, per kind of business transaction, the overflow transaction that
 * takes the requests once no more business transactions may be registered.
 */
public class BTProvider {
    private final ConcurrentHashMap<BusinessTransactionType, BusinessTransaction2> overflow =
            new ConcurrentHashMap<BusinessTransactionType, BusinessTransaction2>();

    public BusinessTransaction2 getOrCreate(String name, BusinessTransactionType transactionType, boolean forced) {
        BusinessTransaction2 transaction = overflow.get(transactionType);
        if (transaction == null) {
            BusinessTransaction2 created = new BusinessTransaction2(TransactionMonitorService.getComponentId(),
                    entryPointTypeOf(transactionType), name, new MatchCriteria());
            created.setOverflow(true);
            transaction = overflow.putIfAbsent(transactionType, created);
            if (transaction == null) {
                transaction = created;
            }
        }
        return transaction;
    }

    private static TransactionEntryPointType entryPointTypeOf(BusinessTransactionType transactionType) {
        for (TransactionEntryPointType type : TransactionEntryPointType.values()) {
            if (type.name().equals(transactionType.name())) {
                return type;
            }
        }
        return null;
    }
}
