/*
 * First-in first-out queue of candidates, backed by a BoundedList capped at 1000 entries. offer
 * appends under the lock; when the list refuses an item, offer passes that item to reject after
 * releasing the lock. drain removes up to batchSize items from the front, and clear empties the
 * queue.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.util.BoundedList;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;

public class SnapshotQueue extends DebugFlags
{
    private static final Logger logger = Logger.getLogger(decode(mask("")));

    /**
     * offer treats a false return from add as a refusal and rejects the candidate.
     */
    private ArrayList<Candidate> items = new BoundedList<>(1000, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, messages[1], messages[0]);

    public SnapshotQueue()
    {
        super(logger);
    }

    @Override
    public boolean offer(Candidate candidate)
    {
        boolean ok;
        synchronized (this)
        {
            ok = items.add(candidate);
        }


        // reject runs after the lock is released.
        if (!ok) reject(candidate, false);
        return ok;
    }

    @Override
    public synchronized ArrayList<Candidate> drain(int batchSize)
    {
        boolean flag = enabled;
        ArrayList<Candidate> results = new ArrayList<Candidate>(batchSize);
        // Each remove(0) shifts the remaining elements of the list, so draining n items from a
        // list of m items takes about n * m element moves.
        while (results.size() < batchSize && !items.isEmpty())
        {
            results.add(items.remove(0));
            if (flag) break;
        }
        return results;
    }

    @Override
    public synchronized boolean clear()
    {
        items.clear();
        return true;
    }

    private static final String[] messages = { decode(mask("")), decode(mask("")) };

    // first step of string decoding
    private static char[] mask(String value)
    {
        char[] chars = value.toCharArray();
        // Only single-character inputs get this extra XOR; longer strings pass to decode
        // unchanged.
        if (chars.length == 1)
        {
            chars[0] ^= 0x2d;
        }
        return chars;
    }

    // second step of string decoding: cyclic xor over the characters
    private static String decode(char[] chars)
    {
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
