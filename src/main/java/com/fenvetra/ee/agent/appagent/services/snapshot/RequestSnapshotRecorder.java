/*
 * Measures the deep memory size of request segment data using java.lang.instrument, and keeps
 * running size stats for each business transaction id. record skips delayed deep-dive segments
 * with a positive offset and measures every other segment. It adds the size to the stats only when
 * requiresRecord is set, and logs the size and current stats either way.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.memory.MemoryUsageMeasurer;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;

public class RequestSnapshotRecorder {

    private static final String[] strings = {
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
    };
    private static final Logger LOG = Logger.getLogger(fromXorChars(toXorChars("")));
    /**
     * Passed to each MemoryUsageMeasurer; the measurement depends on it.
     */
    private final Instrumentation instrumentation;
    /**
     * Maps a business transaction id to its size stats; an entry is created on the first segment
     * seen for that id.
     */
    private final CacheMap<Long, SegmentSizeStats> cache = new CacheMap<Long, SegmentSizeStats>();

    public RequestSnapshotRecorder(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public void record(RequestSegmentData data, boolean requiresRecord) {
        // delayed deep-dive segments with a positive offset are skipped
        if (data.isDelayedDeepDive() && data.getDelayedDeepDiveOffSet() > 0) {
            return;
        }

        // A new measurer is created for each call and set to deep, so referenced objects are
        // measured as well.
        MemoryUsageMeasurer requestSize = new MemoryUsageMeasurer(instrumentation, new LoggerAdapter(LOG));
        requestSize.setDeep(true);

        // always determine the size.
        long sizeInBytes = requestSize.measure(data);
        SegmentSizeStats pathStat = cache.get(data.getBusinessTransactionId());
        // The stats entry is created even when requiresRecord is false, so the log line always has
        // stats to print.
        if (pathStat == null) {
            pathStat = new SegmentSizeStats(null);
            cache.put(data.getBusinessTransactionId(), pathStat);
        }

        if (requiresRecord) {
            pathStat.add(sizeInBytes, data.isDelayedDeepDive());
        }

        LOG.info(data.getBusinessTransactionId() + " " + (requiresRecord ? strings[1] : strings[0]) + strings[5] + (data.isDelayedDeepDive() ? strings[3] :
                strings[2]) + " "
                + sizeInBytes
                + strings[4] +
                pathStat.toString());
    }


    /**
     * Changes only one-character strings, by XOR with 0x3E.
     */
    private static char[] toXorChars(String s) {
        char[] cs = s.toCharArray();
        int n = cs.length;

        if (n == 1) {
            cs[0] ^= 0x3E;
        }
        return cs;
    }

    /**
     * XORs each character with a key chosen by index mod 5, and interns the result.
     */
    private static String fromXorChars(char[] chars) {
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 0x19;
                    break;
                case 1:
                    chars[i] ^= 0x60;
                    break;
                case 2:
                    chars[i] ^= 0x69;
                    break;
                case 3:
                    chars[i] ^= 0x48;
                    break;
                default:
                    chars[i] ^= 0x3E;
            }
        }
        return new String(chars).intern();
    }
}
