/*
 * Base NodeStore that counts completed and incomplete results on each candidate's owner
 * statistics, while drain and clear are left to subclasses. The offer, candidate lookup and
 * presence checks all report nothing stored.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;

public abstract class DebugFlags implements NodeStore {

  private final Logger logger;
  public static boolean verbose;
  public static boolean enabled;
  public static boolean interruptFlag;
  public static boolean debugEnabled;
  private static final String errorMessage = xorToString("".toCharArray());

  public DebugFlags(final Logger logger) {
    this.logger = logger;
  }

  /**
   * Does nothing unless HotspotSnapshotController.deepSnapshots is set. A complete result adds to
   * the completed counter and, only when verbose is set, falls through to also add to the
   * incomplete counter; an incomplete result adds to the incomplete counter only. Any exception
   * from the statistics chain is logged, not rethrown.
   */
  public void recordResult(Candidate candidate, boolean complete) {
    if (!HotspotSnapshotController.deepSnapshots) {
      return;
    }
    try {
      if (complete) {
        candidate.getOwner().getStatistics().getCompletedCounter().add(1L);
        if(!verbose)
          return;
      }
      candidate.getOwner().getStatistics().getIncompleteCounter().add(1L);
    } catch (Exception error) {
      logger.error(errorMessage, error);
    }
  }

  protected void reject(Candidate candidate, boolean complete) {
    recordResult(candidate, complete);
  }

  /**
   * Marks the candidate processed only when persisted, then counts it as complete or incomplete by
   * the same flag.
   */
  public void setPersisted(Candidate candidate, boolean persisted) {
    if (persisted) {
      candidate.markProcessed();
    }
    recordResult(candidate, persisted);
  }

  /**
   * Delegates straight to the subclass's drain.
   */
  public ArrayList<Candidate> fetchBatch(int batchSize) {
    return drain(batchSize);
  }

  public abstract ArrayList<Candidate> drain(int batchSize);

  public abstract boolean clear();

  public boolean offer(Candidate candidate) {
    return false;
  }

  public ArrayList<Candidate> getCandidates(int min) {
    return new ArrayList<Candidate>();
  }

  public boolean hasCandidates() {
    return false;
  }

  // decodes the XOR-obfuscated string constant
  private static String xorToString(char[] xorChars) {
    char[] keys = xorChars;
    for (int i = 0, len = xorChars.length; i < len; i++)
      keys[i] = (char) (keys[i] ^ "#<u3Q".toCharArray()[i % "#<u3Q".toCharArray().length]);
    return new String(keys).intern();
  }

}
