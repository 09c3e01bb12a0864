/*
 * Runs one batch of candidate snapshots from a NodeStore per call to run. Each candidate's call
 * graph is either reused or built from its HotspotTracker through SnapshotManager2. The graph is
 * handed to SnapshotService for persistence, the outcome is recorded back in the NodeStore, and
 * the graph's resolved calls are passed through ResolvedCallSupport. Candidates past the batch
 * limit are marked not persisted, and the count of unpersisted candidates goes to
 * service.setMaxDepth. Any Throwable ends the batch with an error log.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCallSupport;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

/**
 * Processes snapshots that have been retrieved from the NodeStore.
 * Looks up the call graphs of a batch of candidate snapshots, then manages their
 * persistence and rejection, which is done on a per snapshot basis.
 */
public class SnapshotProcessor implements JavaSpecificHook {
    private static final Logger logger = Logger
            .getLogger(decodeString(toObfuscatedChars("")));

    /**
     * Built with a null argument; used only when the store returns more candidates than the batch
     * limit.
     */
    private static final Comparator<Candidate> CALL_GRAPH_COMPARATOR = new CallGraphComparator(null);

    private static final String[] encodedStrings = { decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars("")),
            decodeString(toObfuscatedChars(""))
    };

    /**
     * Interface to SnapshotService
     */
    private final SnapshotService service;

    /**
     * Interface to SnapshotManager2
     */
    private final SnapshotManager2 manager;

    /**
     * Source of the candidate snapshots.
     */
    private final NodeStore nodeStore;

    public SnapshotProcessor(SnapshotService service, SnapshotManager2 manager, NodeStore nodeStore) {
        this.service = service;
        this.manager = manager;
        this.nodeStore = nodeStore;
    }

    /**
     * Processes one batch of candidate snapshots.
     */
    public void run() {
        boolean bad = DebugFlags.interruptFlag;
        try {
            // Get the snapshots for this batch
            int batchSize = (int) (SnapshotService3.batchSize / 10);
            ArrayList<Candidate> list = nodeStore.fetchBatch(batchSize);
            
            int total = list.size();

            // Sort only when more candidates were returned than the batch can persist
            if (total > batchSize) {
                // When there is overflow, the comparator's order decides which candidates land in
                // the first batchSize persistence slots.
                CollectionUtil.sort(list, CALL_GRAPH_COMPARATOR);
            }


            // Candidates beyond the batch size are marked as not persisted.
            int persisted = 0;

            // persisted counts only successful saves, so failures and null graphs do not use up
            // slots: with a limit of 20 and three failures, up to 23 candidates are attempted.
            for (Candidate candidate : list) {
                if (persisted < batchSize) {
                    long trackId = candidate.getTrackId();
                    // The candidate's track id is registered with the manager before its graph is
                    // built.
                    manager.trackId(trackId, String.valueOf(candidate.getId()));
                    // A candidate without a tracker keeps its stored graph; otherwise the manager
                    // builds one from the tracker and the candidate's exit calls.
                    CallGraph graph = candidate.getHotspotTracker() == null ? candidate.getCallGraph()
                            : manager.buildCallGraph(candidate.getHotspotTracker(), candidate.getExitCalls().getExitCalls());

                    if (logger.isDebugEnabled()) {
                        logger.debug(candidate.getTimeTaken() + encodedStrings[7]);

                        int numHotspots = candidate.getHotspotCount();
                        HotspotCallGraph hcg = (graph != null) ? graph.getHotspotCallGraph() : null;
                        if (hcg != null) {
                            int[] st = hcg.getStartTimes();
                            int[] et = hcg.getEndTimes();
                            // Duration of the root call: end minus start of the first record, in
                            // the graph's units.
                            int duration = et[0] - st[0];
                            BusinessTransaction2 btx = candidate.getBusinessTransaction();
                            logger.debug(encodedStrings[0] + ((btx != null) ? btx.getName() : encodedStrings[1]) +
                                    encodedStrings[6] + Integer.toString(numHotspots) +
                                    encodedStrings[3] + Integer.toString(duration));
                        }
                    }

                    // A null graph is neither persisted nor marked in the store on this path, but
                    // it still counts toward the unpersisted total.
                    if (graph != null) {
                        candidate.setCallGraph(graph);

                        // The persistence result is written back to the store as the candidate's
                        // persisted flag.
                        if (service.persistSnapshot(candidate)) {
                            nodeStore.setPersisted(candidate, true);

                            persisted++;
                            if (bad) {
                                nodeStore.setPersisted(candidate, false);
                            }

                        } else {
                            nodeStore.setPersisted(candidate, false);
                        }

                        // Process the resolved calls of the graph
                        processCallGraph(graph);
                    }

                    if (bad) {
                        nodeStore.setPersisted(candidate, false);
                    }

                } else {
                    // Candidates left over once the limit is reached are marked not persisted
                    // without building a graph.
                    nodeStore.setPersisted(candidate, false);
                }

                if (bad) {
                    break;
                }
            }

            // This number includes those snapshots we grabbed
            // but failed to persist
            int unpersistedCallGraphs = total - persisted;

            service.setMaxDepth(unpersistedCallGraphs);

            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[5] + unpersistedCallGraphs + encodedStrings[4]);
            }
        } catch (Throwable t) {
            logger.error(encodedStrings[2], t);
        }
    }

    /**
     * Passes every ResolvedCall in the graph's transformation-id map to ResolvedCallSupport; does
     * nothing when the graph has no hotspot graph or no map.
     */
    void processCallGraph(CallGraph graph) {
        boolean bad = DebugFlags.interruptFlag;

        HotspotCallGraph hcg = graph.getHotspotCallGraph();
        if (hcg != null) {
            Map<Integer, ResolvedCall> ids = hcg.getTransformationIdDetails();
            if (ids != null) {
                for (ResolvedCall resolvedCall : ids.values()) {
                    ResolvedCallSupport.process(resolvedCall);
                    if (bad) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static char[] toObfuscatedChars(String s) {
        // Returns the characters, changing the first only when the string has exactly one
        // character.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x16;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        // XOR with a key chosen by position mod 5, then interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
