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
        if(entries.size() < maxEntries)
        {
            ExitCallEntry exitcallentry = entryFactory.acquire();
            exitcallentry.setEntryClassName(entryClassName);
            exitcallentry.setCounterName(counterName);
            entries.put(key, exitcallentry);
        }
    }

    public void beginExitCall(Object key, SnapshotExitCall exitCall)
    {
        if(entries.size() < maxEntries)
        {
            ExitCallEntry exitcallentry = entryFactory.acquire();
            exitcallentry.setExitCall(exitCall);
            entries.put(key, exitcallentry);
        }
    }

    public ExitCallEntry getEntry(Object key)
    {
        return entries.get(key);
    }

    public void endEntry(Object key, boolean success)
    {
        ExitCallEntry exitcallentry = entries.remove(key);
        if(exitcallentry != null)
        {
            reportTransaction(exitcallentry, success);
            SnapshotExitCall snapshotexitcall1 = exitcallentry.getSummaryExitCall();
            if(null != snapshotexitcall1)
                annotateCall(exitcallentry, snapshotexitcall1);
            SnapshotExitCall snapshotexitcall = exitcallentry.getExitCall();
            if(null != snapshotexitcall)
            {
                snapshotexitcall.setCount(exitcallentry.getCount());
                snapshotexitcall.setTimeTakenInMillis((int)exitcallentry.getTimeTaken());
            }
            entryFactory.release(exitcallentry);
        }
    }

    private void reportTransaction(ExitCallEntry exitcallentry, boolean flag)
    {
        ExitCallRecorder exitcallrecorder = ((AgentContext)TransactionMonitorService.getTransactionMonitor()).getExitCallRecorder();
        TransactionContext2 transactioncontext = TransactionMonitorService.getTransactionMonitor().getTransactionContext();
        if(transactioncontext != null)
            exitcallrecorder.recordExitCall(transactioncontext.getTransaction(), (int)exitcallentry.getTimeTaken(), exitcallentry.getExitPointName(), TransactionExitPointType.JDBC, transactioncontext.getRequestContext(), flag, true, false);
    }

    private void annotateCall(ExitCallEntry exitcallentry, SnapshotExitCall snapshotexitcall)
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append(strings[6]).append(exitcallentry.getCount()).append(" ");
        stringbuilder.append(strings[5]).append(exitcallentry.getTimeTaken()).append(strings[4]);
        Map<String,String> map = NameValuePair.convertNameValuePairsToMap(snapshotexitcall.getProperties());
        map.put(strings[7], stringbuilder.toString());
        snapshotexitcall.setProperties(NameValuePair.convertMap(map));
    }

    public void logSummary()
    {
        boolean flag = DebugFlags.enabled;
        if(entries.size() > 0)
        {
            StringBuilder stringbuilder = new StringBuilder();
            TransactionContext2 transactioncontext = TransactionMonitorService.getTransactionMonitor().getTransactionContext();
            if(transactioncontext != null)
            {
                stringbuilder.append(strings[0]).append(transactioncontext.getTransaction().getName());
                stringbuilder.append(strings[2]);
                for(ExitCallEntry exitcallentry : entries.values())
                {
                    stringbuilder.append(strings[3]).append(exitcallentry.getSummary()).append(strings[1]);
                    if(flag)
                        break;
                }

                logger.info(stringbuilder.toString());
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
