/*
 * Tracks in-flight JDBC exit calls by a caller-chosen key, with at most maxEntries open at once,
 * in a map built by EntryMapFactory, taking entries from and returning them to an
 * ExitCallEntryFactory. A call starts with beginEntry or beginExitCall, can be looked up with
 * getEntry, and ends with endEntry. endEntry records the call on the current transaction, writes
 * count and time into any attached snapshot calls and hands the entry back to the factory.
 * logSummary writes the entries still open to the log under the current transaction's name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallRecorder;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class ExitCallConfig {
    
    private static final String[] strings;
    private static final Logger logger;
    private ExitCallEntryFactory entryFactory = new ExitCallEntryFactory();
    /**
     * Public and static, so a change applies to every instance at once; both begin methods compare
     * it with the current map size.
     */
    public static int maxEntries;
    private Map<Object, ExitCallEntry> entries;
    
    static {
        strings = (new String[] { decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")) });
        logger = Logger.getLogger(decodeToString(decodeToChars("")));
        maxEntries = 10;
    }

    public ExitCallConfig()
    {
        entries = EntryMapFactory.createMap();
    }

    public void beginEntry(Object key, String entryClassName, String counterName)
    {
        // With maxEntries at 10 and ten open entries, an eleventh begin is dropped silently, so
        // getEntry later returns null and endEntry does nothing for that key. The size check runs
        // before put, so once the map is full even a key already present is not replaced; below
        // the limit, a duplicate key replaces the earlier entry.
        if(entries.size() < maxEntries)
        {
            ExitCallEntry entry = entryFactory.acquire();
            entry.setEntryClassName(entryClassName);
            entry.setCounterName(counterName);
            entries.put(key, entry);
        }
    }

    public void beginExitCall(Object key, SnapshotExitCall exitCall)
    {
        if(entries.size() < maxEntries)
        {
            ExitCallEntry entry = entryFactory.acquire();
            entry.setExitCall(exitCall);
            entries.put(key, entry);
        }
    }

    public ExitCallEntry getEntry(Object key)
    {
        return entries.get(key);
    }

    public void endEntry(Object key, boolean success)
    {
        // Removing before any other work means a second endEntry for the same key finds nothing
        // and does nothing.
        ExitCallEntry entry = entries.remove(key);
        if(entry != null)
        {
            reportTransaction(entry, success);
            SnapshotExitCall summaryCall = entry.getSummaryExitCall();
            if(null != summaryCall)
                annotateCall(entry, summaryCall);
            SnapshotExitCall exitCall = entry.getExitCall();
            if(null != exitCall)
            {
                exitCall.setCount(entry.getCount());
                exitCall.setTimeTakenInMillis((int)entry.getTimeTaken());
            }
            // Release comes last because the entry's count, time and snapshot calls are all read
            // above.
            entryFactory.release(entry);
        }
    }

    private void reportTransaction(ExitCallEntry entry, boolean flag)
    {
        // The monitor is cast to AgentContext, which throws ClassCastException if it is not one;
        // the recorder is fetched even when no transaction context exists.
        ExitCallRecorder recorder = ((AgentContext)TransactionMonitorService.getTransactionMonitor()).getExitCallRecorder();
        TransactionContext2 transactionContext = TransactionMonitorService.getTransactionMonitor().getTransactionContext();
        // Time taken is narrowed to int, and the call is recorded as a JDBC exit point against the
        // current transaction and its request context.
        if(transactionContext != null)
            recorder.recordExitCall(transactionContext.getTransaction(), (int)entry.getTimeTaken(), entry.getExitPointName(), TransactionExitPointType.JDBC, transactionContext.getRequestContext(), flag, true, false);
    }

    private void annotateCall(ExitCallEntry entry, SnapshotExitCall summaryCall)
    {
        StringBuilder sb = new StringBuilder();
        // The note is built as strings[6], the count, a space, strings[5], the time taken and
        // strings[4], in that order.
        sb.append(strings[6]).append(entry.getCount()).append(" ");
        sb.append(strings[5]).append(entry.getTimeTaken()).append(strings[4]);
        Map<String,String> map = NameValuePair.convertNameValuePairsToMap(summaryCall.getProperties());
        // Putting into the map overwrites any property already stored under strings[7], so
        // annotating the same summary call again replaces the note rather than adding a second
        // one.
        map.put(strings[7], sb.toString());
        summaryCall.setProperties(NameValuePair.convertMap(map));
    }

    public void logSummary()
    {
        boolean flag = DebugFlags.enabled;
        // Nothing is logged when no entries are open, nor when there is no transaction context.
        if(entries.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            TransactionContext2 transactionContext = TransactionMonitorService.getTransactionMonitor().getTransactionContext();
            if(transactionContext != null)
            {
                sb.append(strings[0]).append(transactionContext.getTransaction().getName());
                sb.append(strings[2]);
                for(ExitCallEntry entry : entries.values())
                {
                    sb.append(strings[3]).append(entry.getSummary()).append(strings[1]);
                    if(flag)
                        break;
                }

                logger.info(sb.toString());
            }
        }
    }

    // Prepares an obfuscated string constant for decoding.
    private static char[] decodeToChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] ^= 0x53;
        return ac;
    }

    // XORs each character with a repeating five-value key.
    private static String decodeToString(char ac[])
    {
        int i = ac.length;
        for(int j = 0; i > j; j++)
        {
            char c = ac[j];
            int k;
            switch(j % 5)
            {
            case 0:
                k = 101;
                break;

            case 1:
                k = 108;
                break;

            case 2:
                k = 30;
                break;

            case 3:
                k = 3;
                break;

            default:
                k = 83;
                break;
            }
            ac[j] = (char)(c ^ k);
        }

        return (new String(ac)).intern();
    }
}
