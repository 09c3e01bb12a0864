/*
 * Exposes snapshot counters and settings as an MBean. The snapshot service updates the counters
 * through the increment methods, and the settings getters delegate to the SnapshotContext. Counts
 * per transaction and per callstack policy are kept only in detail mode, in maps created on first
 * use. resetCounts clears everything except the number of running snapshots.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.BaseMBeanProvider;
import com.fenvetra.ee.agent.util.BatchCounter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

class SnapshotInfoProvider extends BaseMBeanProvider implements SnapshotInfoProviderMBean, SnapshotMetrics {

  private static final String[] strings = {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
  };
  private final SnapshotContext snapshotService;
  /**
   * Raised and lowered around each running snapshot, and read back cast to int.
   */
  private final com.fenvetra.ee.util.spi.Counter numberCurrentSnapshots = new com.fenvetra.ee.util.javaspecific.CounterState();
  private volatile int numberCompletedSnapshots;
  private volatile int droppedSnapshotCallstackSamples;
  private volatile int callstackSamplesTaken;
  /**
   * Created lazily under a double-checked lock on this; volatile so that other threads see the
   * fully built map.
   */
  private volatile ConcurrentMap<String, BatchCounter> snapshotCountsByTransaction;
  private volatile ConcurrentMap<String, BatchCounter> snapshotCountsByPolicy;
  private volatile boolean detailMode;

  SnapshotInfoProvider(SnapshotContext snapshotService, Logger logger) {
    super(logger);
    this.snapshotService = snapshotService;
  }

  @Override
  protected String getMBeanTypeName() {
    return strings[1];
  }

  /**
   * Turning detail mode off clears the per-transaction map but leaves the per-policy map as it is.
   */
  public void setDetailMode(boolean newMode) {
    detailMode = newMode;
    if (!newMode) {
      if (snapshotCountsByTransaction != null) {
        snapshotCountsByTransaction.clear();
      }
    }
  }

  public boolean isDetailMode() {
    return detailMode;
  }

  public void incrementNumberOfCurrentSnapshots() {
    numberCurrentSnapshots.increment();
  }

  public void decrementNumberOfCurrentSnapshots() {
    numberCurrentSnapshots.decrement();
  }

  /**
   * The total is counted always. In detail mode, the transaction's count is raised too, and so is
   * the policy's count when the policy name is not empty.
   */
  public void incrementCompletedShapshots(String transactionName, String callstackPolicyName) {
    numberCompletedSnapshots++;
    if (detailMode) {
      if (snapshotCountsByTransaction == null) {
        synchronized (this) {
          if (snapshotCountsByTransaction == null) {
            snapshotCountsByTransaction = new com.fenvetra.ee.util.javaspecific.CacheMap<String, BatchCounter>();
          }
        }
      }
      incrementCountInMap(snapshotCountsByTransaction, transactionName);
      if (!StringUtils.isEmpty(callstackPolicyName)) {
        if (snapshotCountsByPolicy == null) {
          synchronized (this) {
            if (snapshotCountsByPolicy == null) {
              snapshotCountsByPolicy = new com.fenvetra.ee.util.javaspecific.CacheMap<String, BatchCounter>();
            }
          }
        }
        incrementCountInMap(snapshotCountsByPolicy, callstackPolicyName);
      }
    }
  }

  /**
   * If another thread inserts a counter for the same key first, putIfAbsent returns that counter
   * and it is used, so no increment is lost between threads.
   */
  private void incrementCountInMap(ConcurrentMap<String, BatchCounter> counterMap, String key) {
    BatchCounter counter = counterMap.get(key);
    if (counter == null) {
      counter = new BatchCounter(0);
      BatchCounter other = counterMap.putIfAbsent(key, counter);
      if (other != null) {
        counter = other;
      }
    }
    counter.increment();
  }

  public boolean isShowRawSQL() {
    return snapshotService.isShowRawSQL();
  }

  public int getMinDurationForJDBCCallSample() {
    return snapshotService.getMinDurationForJDBCCallSample();
  }

  public int getMinDurationForJDBCResultSetIterationSample() {
    return snapshotService.getMinDurationForJDBCResultSetIterationSample();
  }

  public int getMinDurationForCustomActivityHandOffCallSample() {
    return snapshotService.getMinDurationForCustomActivityHandOffCallSample();
  }

  public boolean isShouldOptimizeCustomActivityHandOffCallForSampling() {
    return snapshotService.isShouldOptimizeCustomActivityHandOffCallForSampling();
  }

  public int getNumberOfShapshotsCurrentlyRunning() {
    return (int) numberCurrentSnapshots.get();
  }

  public int getNumberOfSnapshotsCompleted() {
    return numberCompletedSnapshots;
  }

  public int getNumberOfDroppedCallstackSamples() {
    return droppedSnapshotCallstackSamples;
  }

  public int getNumberOfCallstackSamplesTaken() {
    return callstackSamplesTaken;
  }

  public String getNumberOfSnapshotsCompletedByTransaction() {
    // Returns the fixed strings[0] text while the map has never been created.
    if (snapshotCountsByTransaction != null) {
      return getNumberOfSnapshotsCompletedByFromMap(snapshotCountsByTransaction);
    } else {
      return strings[0];
    }
  }

  public String getNumberOfSnapshotsCompletedByPolicy() {
    if (snapshotCountsByPolicy != null) {
      return getNumberOfSnapshotsCompletedByFromMap(snapshotCountsByPolicy);
    } else {
      return strings[0];
    }
  }

  /**
   * Outside detail mode, returns fixed text whatever the map holds. Otherwise it writes one
   * formatted line per entry, joined by newlines, so an empty map gives an empty string.
   */
  private String getNumberOfSnapshotsCompletedByFromMap(Map<String, BatchCounter> counterMap) {
    StringBuilder builder = new StringBuilder();
    if (!detailMode) {
      builder.append(strings[3]);
    } else {
      if (counterMap != null) {
        for (Map.Entry<String, BatchCounter> entry : counterMap.entrySet()) {
          String key = entry.getKey();
          BatchCounter counter = entry.getValue();
          if (builder.length() > 0) {
            builder.append('\n');
          }
          builder.append(String.format(strings[2], key, counter.get()));
        }
      }
    }
    return builder.toString();
  }

  public void incrementDroppedCallstackSamples() {
    droppedSnapshotCallstackSamples++;
  }

  public void incrementCallstackSamplesTaken() {
    callstackSamplesTaken++;
  }

  public void resetCounts() {
    // The count of currently running snapshots is kept.
    callstackSamplesTaken = 0;
    droppedSnapshotCallstackSamples = 0;
    numberCompletedSnapshots = 0;
    if (snapshotCountsByTransaction != null) {
      snapshotCountsByTransaction.clear();
    }
    // The maps are cleared but kept, so detail counting can continue without recreating them.
    if (snapshotCountsByPolicy != null) {
      snapshotCountsByPolicy.clear();
    }
  }

  /**
   * XORs each character with a key chosen by its index mod 5, and interns the result.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int n = chars.length;
    for (int i = 0; i < n; i++) {
      switch (i % 5) {
        case 0:
          chars[i] ^= 0x6F;
          break;
        case 1:
          chars[i] ^= 0x5C;
          break;
        case 2:
          chars[i] ^= 0x54;
          break;
        case 3:
          chars[i] ^= 0x21;
          break;
        default:
          chars[i] ^= 0x41;
      }
    }
    return new String(chars).intern();
  }
}
