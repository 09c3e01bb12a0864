package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.Collection;
import java.util.Iterator;

class NestedSnapshotIterator implements Iterator<HotspotEntry>
{
    /** Holds the outer <code>Iterator</code> over <code>KeyBucket</code>s. */
    private final Iterator<KeyBucket> outerIterator;

    /** Holds the inner <code>Iterator</code> over a single <code>KeyBucket</code>'s entries. */
    private Iterator<HotspotEntry> innerIterator;


    NestedSnapshotIterator(Collection<KeyBucket> buckets)
    {
        outerIterator = buckets.iterator();
        innerIterator = advanceInner();
    }

    public boolean hasNext()
    {
        return (innerIterator != null) ? innerIterator.hasNext() : false;
    }

    public HotspotEntry next()
    {
        //Gather next entry.
        HotspotEntry result = null;
        if (innerIterator != null)
        {
            result = innerIterator.next();

            //If inner iterator is exhausted, advance to next non-empty iterator.
            if (!innerIterator.hasNext())
            {
                innerIterator = advanceInner();
            }
        }

        return result;
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Advances to next non-empty <code>KeyBucket</code>'s inner <code>Iterator</code> and returns the result.
     * @return  The next non-empty inner <code>Iterator</code>, or <code>null</code>
     */
    private Iterator<HotspotEntry> advanceInner()
    {
        Iterator<HotspotEntry> result;

        //Loop until the next non-empty inner iterator is found, or null if all are exhausted.
        do
        {
            result = null;
            if (outerIterator.hasNext())
            {
                //Initialize inner iterator over entries of the next outer element.
                result = outerIterator.next().getEntries().iterator();
            }
        } while ((result != null) && !result.hasNext());

        return result;
    }
}
