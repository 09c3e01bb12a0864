package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCandidate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InvocationContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Utilities for supporting transaction snapshots for POJO activities.
 *
 */
class PojoSnapshotHelper
{

    private static final String[] MESSAGES = { unmask(""),
            unmask(""),
            unmask("") };

    /**
     * Reads a property of the call target reflectively and stores it on the snapshot candidate
     * of the current activity while a tracker is available.
     */
    static void captureReflectedProperty(InvocationContext context,
            Logger logger)
    {
        if (TransactionMonitorHolder.get().getTracker() != null)
        {
            // extract the value from the objects
            Object instance = context.getCallState().getTarget();
            if (instance != null && context.getActivity() != null)
            {
                SnapshotCandidate candidate = context.getActivity().getCandidate();

                try
                {
                    // reflectively get our property
                    candidate.setProperty(MESSAGES[1], (String) ReflectionHelper
                            .invokeNoArgMethod(instance,
                                    MESSAGES[0]));

                }
                catch (ReflectionException e)
                {
                    if (!e.isSilent())
                    {
                        logger.error(MESSAGES[2], e);
                    }
                }
            }
        }
    }

    private static String unmask(String str) { char[] s = str.toCharArray(); for(int i=0,l=( s ).length;l>i;i++) switch(i%5) { case 0:s[i]^=82;break;case 1:s[i]^=4;break;case 2:s[i]^=19;break;case 3:s[i]^=61;break;default:s[i]^=53;}return new String(s).intern();}
}
