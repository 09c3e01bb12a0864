package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;

/**
 * Told of each method that a binding carrying it as handler matched.
 */
public interface MatchListener {

    void onMatch(Candidate candidate, String className, ClassCandidate classCandidate, int id);
}
