/*
 * Adjusts the capacity of a bounded map whenever an observed object reports a new size. On each
 * notification whose argument is an Integer, the wrapped map's capacity is set to that number. Any
 * other argument, or a missing map, leaves the map unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.util.collections.bounded.BoundedMap;
import com.fenvetra.ee.util.javaspecific.CacheMap;

import java.util.Observable;
import java.util.Observer;

class CacheSizeObserver implements Observer
{
    private CacheMap<ExitCallInfo, String> callMap;

    public CacheSizeObserver(CacheMap<ExitCallInfo, String> m)
    {
        this.callMap = m;
    }

    public void update(Observable observable, Object arg)
    {
        // The cast requires the map to be a BoundedMap at runtime; otherwise it throws
        // ClassCastException.
        if ((arg instanceof Integer) &&
            (callMap != null))
        {
            ((BoundedMap)callMap).setCapacity(((Integer)arg).intValue());
        }
    }
}
