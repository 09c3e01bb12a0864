package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.util.javaspecific.SequenceState;
import com.fenvetra.ee.util.spi.Sequence;

/**
 * One slot of the {@link EventRingBuffer}: a value, the aggregator it goes to,
 * and the sequence number under which it was written (-1 while never written).
 * A reader takes the slot only when its sequence is the one expected, so the
 * sequence is set last by the writer.
 */
final class RingSlot {

    volatile long timestamp;
    volatile MetricAggregator aggregator;
    final Sequence sequence = new SequenceState(-1L);

    RingSlot() {
    }
}
