package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.ArrayList;

/**
 * Holds the finished snapshot candidates until the snapshot processor takes them in batches.
 */
public interface NodeStore {

    boolean offer(Candidate candidate);

    ArrayList<Candidate> drain(int batchSize);

    boolean clear();

    ArrayList<Candidate> fetchBatch(int batchSize);

    void setPersisted(Candidate candidate, boolean persisted);

    ArrayList<Candidate> getCandidates(int min);

    boolean hasCandidates();
}
