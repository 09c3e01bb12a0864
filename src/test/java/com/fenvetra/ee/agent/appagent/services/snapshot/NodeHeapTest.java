package com.fenvetra.ee.agent.appagent.services.snapshot;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;

class NodeHeapTest {

    @Test
    void offerAfterPollKeepsEveryHeldCandidate() {
        NodeHeap heap = new NodeHeap(null, 3);
        Candidate first = candidate(30);
        Candidate second = candidate(10);
        Candidate third = candidate(20);
        Candidate fourth = candidate(50);
        heap.offer(first);
        heap.offer(second);
        heap.offer(third);

        assertSame(first, heap.poll());
        heap.offer(fourth);

        assertSame(fourth, heap.poll());
        assertSame(third, heap.poll());
        assertSame(second, heap.poll());
    }

    @Test
    void fullHeapKeepsItsHigherScores() {
        NodeHeap single = new NodeHeap(null, 1);
        Candidate higher = candidate(20);
        single.offer(candidate(10));
        single.offer(higher);
        single.offer(candidate(15));

        assertSame(higher, single.poll());

        NodeHeap heap = new NodeHeap(null, 3);
        Candidate kept = candidate(15);
        heap.offer(candidate(30));
        heap.offer(candidate(10));
        heap.offer(candidate(20));
        heap.offer(kept);
        heap.offer(candidate(12));
        heap.poll();
        heap.poll();

        assertSame(kept, heap.poll());
    }

    private static Candidate candidate(long timeSpent) {
        Candidate candidate = new Candidate(null, "policy", null, null, null, "guid", "1");
        candidate.setTimeSpent(timeSpent);
        return candidate;
    }
}
