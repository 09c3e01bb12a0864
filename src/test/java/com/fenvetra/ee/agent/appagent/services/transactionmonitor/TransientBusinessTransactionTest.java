package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransientBusinessTransactionTest {

    @Test
    void transactionsWithTheSameValuesAreEqualAndFoundInASet() {
        TransientBusinessTransaction first = new TransientBusinessTransaction("/checkout", 7L, 3, "SERVLET", 1000L);
        TransientBusinessTransaction second = new TransientBusinessTransaction("/checkout", 7L, 3, "SERVLET", 1000L);
        Set<TransientBusinessTransaction> seen = new HashSet<TransientBusinessTransaction>();
        seen.add(first);

        assertEquals(first, second);
        assertTrue(seen.contains(second));
        assertNotEquals(first, new TransientBusinessTransaction("/checkout", 7L, 4, "SERVLET", 1000L));
    }

    @Test
    void transactionBuiltEmptyCountsItsLoad() {
        TransientBusinessTransaction transaction = new TransientBusinessTransaction();
        transaction.incrementLoad();

        assertEquals(1, transaction.getLoad());
    }
}
