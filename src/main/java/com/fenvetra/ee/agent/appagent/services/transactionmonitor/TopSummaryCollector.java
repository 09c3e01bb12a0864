/*
 * Turns the entry statistics held in a NodeHashTable into at most ten TopSummaryStatsItem records.
 * getTopSummaries sorts the stored nodes with EntryStatsComparator and converts the leading ones.
 * toSummaryItem copies the timing and count figures and parses the node's internal name into a
 * target identifier. That target is either an application entity, an unresolved backend call or a
 * component. EntryStats.flowFlag changes both steps: it stops the list after one item and forces
 * component identifiers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.BackendIdUtil;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionFlowItemIdentifier;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;

public class TopSummaryCollector
{
    /**
     * Package-visible and returned as is by getSummaryStore, so other code works on the same table
     * this class reads.
     */
    NodeHashTable summaryStore = new NodeHashTable(EntryStats.STORE_PARAMETER);
    private static final String APPLICATION_PREFIX = xorToString("".toCharArray());

    public NodeHashTable getSummaryStore()
    {
        return this.summaryStore;
    }

    public Collection<TopSummaryStatsItem> getTopSummaries(long startTime)
    {
        boolean flowFlag = EntryStats.flowFlag;
        EntryStats[] nodes = this.summaryStore.toArray();
        CollectionUtil.sort(nodes, new EntryStatsComparator());

        // Caps the result at ten: with 25 nodes, only the first ten in comparator order are
        // converted; with 3 nodes, all three are.
        int retLength = this.summaryStore.size() < 10 ? this.summaryStore.size() : 10;
        Collection summaries = new ArrayList(retLength);
        for (int i = 0; i < retLength; i++) {
            summaries.add(toSummaryItem(nodes[i], startTime));
            if (flowFlag) {
                break;
            }
        }
        return summaries;
    }

    private TopSummaryStatsItem toSummaryItem(EntryStats summaryNode, long startTime) {
        boolean flowFlag = EntryStats.flowFlag;
        TopSummaryStatsItem item = new TopSummaryStatsItem();

        item.setDetailString(summaryNode.getDetailString());
        item.setType(summaryNode.type);

        // Rollup type is always 0 here, and startTime comes from the caller rather than from the
        // node.
        item.setRollupType(0);
        item.setStartTime(startTime);
        item.setMaxTime(summaryNode.getMaxTime());
        item.setMinTime(summaryNode.getMinTime());
        item.setTotalTime(summaryNode.getTotalTime());
        item.setCount(summaryNode.getCount());

        String internalName = summaryNode.getInternalName();

        TransactionFlowItemIdentifier toIid = null;

        if (internalName.startsWith(APPLICATION_PREFIX)) {
            // Skips the prefix plus one more character and parses the rest as a number. If the
            // rest is not numeric, Long.parseLong throws NumberFormatException, which is not
            // caught here.
            String eid = internalName.substring(APPLICATION_PREFIX.length() + 1);
            long id = Long.parseLong(eid);
            EntityDefinition ed = new EntityDefinition(EntityType.APPLICATION, id);
            toIid = new TransactionFlowItemIdentifier(ed);
        }
        // Component identifiers are used when the name is no application reference, or when flowFlag is set.
        if (toIid == null || flowFlag) {
            // With flowFlag set, any application identifier built above is replaced by a new one.
            toIid = new TransactionFlowItemIdentifier();

            // A name starting with { holds a backend id, which BackendIdUtil extracts. It is
            // stored as an unresolved backend call, and with flowFlag set it is also stored as the
            // component id.
            if (internalName.startsWith("{")) {
                String s = BackendIdUtil.extractBackendId(internalName);
                toIid.setUnresolvedBackendCallId(Long.parseLong(s));
                toIid.setComponentIdentifier(false);

                if (flowFlag) {
                    toIid.setComponentId(Long.parseLong(s));
                    toIid.setComponentIdentifier(true);
                }
            } else {
                // Any other name must be a plain decimal component id; for example, "1234" gives
                // component 1234.
                toIid.setComponentId(Long.parseLong(internalName));
                toIid.setComponentIdentifier(true);
            }
        }
        item.setToIdentifier(toIid);

        item.setFromComponentId(TransactionMonitorService.getComponentId());

        // Snapshot ids are copied into a new array; when there are none, an empty array is set
        // rather than null.
        if (summaryNode.getSnapshotIds().size() > 0) {
            String[] snapshotIds = new String[summaryNode.getSnapshotIds().size()];
            CollectionUtil.copyInto(summaryNode.getSnapshotIds(), snapshotIds);
            item.setSnapshotIds(snapshotIds);
        } else {
            item.setSnapshotIds(new String[0]);
        }

        return item;
    }

    // Decodes an obfuscated string constant by XOR with a repeating five-value key.
    private static String xorToString(char[] chars) {
        // Key is chosen by index modulo 5 and applied in place to the argument array, and the
        // result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
