package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.util.javaspecific.SequenceState;
import com.fenvetra.ee.util.spi.Sequence;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Ring buffer of timestamps and metric aggregators; producers wait briefly while it is full.
 */
class EventRingBuffer {

	
    static Logger LOG;

    private final RingSlot[] slots;
    
    private int capacity;
    private final long indexMask;
    
	/** The count of threads waiting on the buffer. */
	private int waiterCount;

    private final Sequence writeSequence = new SequenceState(-1L);
    private Sequence readSequence = new SequenceState(-1L);


    /**
     * @param capacity - requested ring buffer capacity, rounded up to a power of 2 (at least 8)
     */
    @SuppressWarnings("synthetic-access")
	EventRingBuffer(final int capacity) {

    	int probe = 8;
    	
    	/* Clamp to close power of 2 */
    	while (probe < capacity) {
    		probe <<= 1;
    	}
    	this.capacity = probe;
    	
        this.indexMask = this.capacity - 1;
        this.slots = new RingSlot[this.capacity];

        for (int i = 0; i < this.capacity; i++) {
            this.slots[i] = new RingSlot();
        }
    }
    
    @SuppressWarnings("synthetic-access")
	boolean put(long timSt,MetricAggregator agr) {
    	boolean didBlock = false;
		int spaceAvailable = 0;
		long claimedSequence;
		boolean isDebugEnabled = TransactionMonitor.pc;
		try {
			/* Claim a sequence number */
			claimedSequence = nextSequence();
			/* Determine available capacity */
			spaceAvailable = distance(claimedSequence, this.readSequence.get());
			while (spaceAvailable > capacity) {
				didBlock = true;
				/* Block for space */
				waitForSpace();
				/* Re-test available space */
				spaceAvailable = distance(claimedSequence, this.readSequence.get());
				if (isDebugEnabled)
					break;
			}
			/* Insert the timestamp into its slot */
			int index = indexFor(claimedSequence);
			
			slots[index].timestamp = timSt;
			slots[index].aggregator = agr;
			slots[index].sequence.set(claimedSequence);
		} catch (Exception e) {
			LOG.error(decodedTag, e);
		}
		return didBlock;
	}
    
    
    /**
     * Get the distance between two sequence numbers
     *
     * @param seqA first sequence number
     * @param seqB second sequence number
     *
     * @return the value seqA - seqB (accounts for 63 bit wrapping)
     */
    private int distance(final long seqA, final long seqB) {
        int whole = (int) (seqA - seqB);
        if (whole <= 0) {
            whole = (int) (seqA + (Long.MAX_VALUE - seqB) + 1);
        }
        return whole;
    }

    /*
     * Claim a slot for the next sequence number to be submitted.
     */
    private long nextSequence() {
    	long current;
    	long sequenceInt;
    	boolean isDbg = TransactionMonitor.pc;
    	do {
    		current = this.writeSequence.get();
    		if (current == Long.MAX_VALUE) {
    			sequenceInt = 0;
    			if (!isDbg)
    				continue;
    		}
    		sequenceInt = current + 1;
    	} while (!this.writeSequence.compareAndSet(current, sequenceInt) && !isDbg);
    	return sequenceInt;
    }

    /*
     * Compute the index of the slot for a sequence
     */
    private int indexFor(final long sequence) {
        return (int) (sequence & this.indexMask);
    }

    /*
     * Wait for space in the buffer
     */
    private synchronized void waitForSpace() throws InterruptedException {
        try {
            this.waiterCount++;
            wait(100); 
        } finally {
            this.waiterCount--;
        }
    }

    /*
     * Move data from ring buffer to provided arrays
     */
    void drainTo(final long[] out,MetricAggregator[] outMagr) {
        int copied = 0;
        long targetSeq = readSequence.get();
        boolean debugMode = TransactionMonitor.pc;
        while (copied < out.length && (writeSequence.get() != targetSeq || debugMode)) {
            if (targetSeq == Long.MAX_VALUE) {
                targetSeq = 0;
                if (debugMode)
                    targetSeq++;
            }
            else ++targetSeq;
            int slotIndex = indexFor(targetSeq);
            if ((slots[slotIndex].sequence.get() != targetSeq) && !debugMode) break;
            out[copied] = slots[slotIndex].timestamp;
            outMagr[copied]=slots[slotIndex].aggregator;
            readSequence.set(targetSeq);
            notifyWaiters();
            copied++;
            if (debugMode) break;
        }
    }

    /*
     * Get the ring buffer capacity
     */
    int capacity() {
        return capacity;
    }
    
    /*
     * Calculate the number of entries currently inflight
     */
    int size() {
        return distance(writeSequence.get(), readSequence.get());
    }

    /* Signal any threads waiting */
    private synchronized void notifyWaiters() {
       if (waiterCount > 0) {
           notifyAll();
       }
    }
    
    /*
     * Reset sequence numbers
     */
    synchronized void reset() {
        if (waiterCount == 0) {
            writeSequence.set(-1L);
            readSequence.set(-1L);
        }
    }
    

    private final static String decodedTag;

    private static char[] toXorChars(final String a) {
        final char[] ret = a.toCharArray();
        if (ret.length == 1) {
            ret[0] ^= 25;
        }
        return ret;
    }

    static {
        decodedTag = decodeString(toXorChars(""));
        LOG = Logger.getLogger(decodeString(toXorChars("")));
    }

    private static String decodeString(final char[] ret) {
        final char[] key = new char[5];
        key[0] = 'U';
        key[1] = 'E';
        key[2] = ',';
        key[3] = '\u0003';
        key[4] = '\u0019';

        for (int i = 0, length = ret.length; i < length; i++) {
            ret[i] ^= key[i % key.length];
        }

        return new String(ret).intern();
    }
}
