package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Case numbers of the SQL denormalizer's states, by state ordinal.
 */
final class SqlStateTable {
    static final int[] caseIndex = new int[OCISQLDenormalizer.State.values().length];

    static {
        caseIndex[OCISQLDenormalizer.State.START.ordinal()] = 1;
        caseIndex[OCISQLDenormalizer.State.IN_SINGLE_QUOTES.ordinal()] = 2;
        caseIndex[OCISQLDenormalizer.State.SINGLE_QUOTE_IN_SINGLE_QUOTES.ordinal()] = 3;
        caseIndex[OCISQLDenormalizer.State.IN_PARAMETER_NAME.ordinal()] = 4;
        caseIndex[OCISQLDenormalizer.State.IN_QUOTED_PARAMETER_NAME.ordinal()] = 5;
    }

    private SqlStateTable() {
    }
}
