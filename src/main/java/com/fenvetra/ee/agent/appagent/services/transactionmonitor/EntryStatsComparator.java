package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Comparator;

/**
 * Orders call statistics with the most total time first.
 */
public class EntryStatsComparator implements Comparator<EntryStats> {
    public int compare(EntryStats first, EntryStats second) {
        return EntryStats.STORE_PARAMETER.compare(second, first);
    }
}
