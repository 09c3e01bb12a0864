package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.ConcurrentSet;

/**
 * The ids of the service end points a transaction passed.
 */
public class ServiceEndPointSet extends ConcurrentSet<Long> {
    public long[] toIdArray() {
        Long[] ids = toArray(new Long[0]);
        long[] result = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = ids[i].longValue();
        }
        return result;
    }
}
