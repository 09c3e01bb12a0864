/*
 * Builds readable text descriptions of the PHP agent's protobuf business-transaction messages into
 * a StringBuilder, using labels from a static table filled once at class load. Each append method
 * takes an existing builder or null and returns the builder it wrote to, so calls can be chained.
 * appendBtDetails writes the request part through appendBtInfoRequest, which in turn calls
 * appendBtIdentifier, then the metrics part, then the snapshot part when one is present.
 * appendSnapshotDecision works out a decision code from the request and response before writing
 * its fields, and concatLabeled returns a finished String.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

public class BtDetailsFormatter {
    /**
     * Holds 33 labels, indexes 0 to 32, each passed through decode at class initialization.
     * Methods pick labels by position, so reordering entries changes which label comes before
     * which value. Index 0 is shared by appendBtMetrics and appendSnapshotDecision as the label
     * for the error flag.
     */
    private static final String[] strings = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""),
    };

    public static StringBuilder appendBtIdentifier(PHPAgentProtobufs.BTIdentifier id, StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }

        // The type is appended before the branch, so it is written for every identifier,
        // registered or not.
        sb.append(strings[26] + id.getType());

        if (id.getType().equals(PHPAgentProtobufs.BTIdentifier.Type.UNREGISTERED)) {
            sb.append(strings[28]);
            sb.append(strings[25] + id.getUnregisteredBT().getBtInfo().getEntryPointType());
            sb.append(strings[27] + id.getUnregisteredBT().getBtInfo().getInternalName().toStringUtf8());
            // For unregistered identifiers the method returns here without writing the numeric BT
            // id, unless ProxyHealthMonitor.shortCircuit is set, in which case it falls through
            // and appends the id as well.
            if (!ProxyHealthMonitor.shortCircuit) {
                return sb;
            }
        }

        sb.append(strings[24] + id.getBtID());

        return sb;
    }

    public static StringBuilder appendBtDetails(PHPAgentProtobufs.BTDetails details, StringBuilder sb) {
        // Later helpers receive this non-null builder, so all parts land in the same instance and
        // their return values can be ignored.
        sb = builderOrNew(sb);

        sb.append(strings[29]);
        appendBtInfoRequest(details.getBtInfoRequest(), sb);
        appendBtMetrics(details.getBtMetrics(), sb);
        // The check keeps a message without snapshot info from printing the fields of an empty
        // default snapshot.
        if (details.hasSnapshotInfo()) {
            appendSnapshotInfo(details.getSnapshotInfo(), sb);
        }

        return sb;
    }

    private static StringBuilder appendSnapshotInfo(PHPAgentProtobufs.SnapshotInfo snapshotInfo, StringBuilder sb) {
        sb = builderOrNew(sb);

        sb.append(strings[30]);
        sb.append(strings[31] + snapshotInfo.getTrigger());
        sb.append(strings[32] + snapshotInfo.getSnapshot().getSnapshotGUID());

        return sb;
    }

    public static StringBuilder appendBtInfoRequest(PHPAgentProtobufs.BTInfoRequest btInfoRequest, StringBuilder sb) {
        sb = builderOrNew(sb);

        sb.append(strings[15]);
        sb.append(strings[13] + btInfoRequest.getRequestID());
        sb.append(strings[14] + btInfoRequest.getMessageID());
        // The identifier text goes into the same builder, after the request and message ids.
        appendBtIdentifier(btInfoRequest.getBtIdentifier(), sb);

        return sb;
    }

    private static StringBuilder appendBtMetrics(PHPAgentProtobufs.BTMetrics btMetrics, StringBuilder sb) {
        sb = builderOrNew(sb);

        sb.append(strings[20]);
        sb.append(strings[23] + btMetrics.getTimestamp());
        sb.append(strings[0] + btMetrics.getIsError());
        sb.append(strings[19] + btMetrics.getBackendMetricsCount());
        sb.append(strings[22] + btMetrics.getMaxRequestMemorySize());
        sb.append(strings[21] + btMetrics.getTimeTaken());
        return sb;
    }

    public static StringBuilder appendSnapshotDecision(
            PHPAgentProtobufs.BTDetails btDetails,
            StringBuilder sb,
            PHPAgentProtobufs.BTInfoResponse btInfoResponse,
            boolean instanceEnabled,
            String btName) {

        // The flag is read once on entry, so the toggle at the end follows the value seen when the
        // call started.
        boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
        int snapshotDecision = -1;
        // Decision 1 needs the response to have no slow threshold, not require a snapshot and not
        // send on error, while the details already carry snapshot info. Decision 2 needs the
        // opposite on snapshot info, so at most one of the two rules can match and -1 means
        // neither did.
        if (!btInfoResponse.hasCurrentSlowThreshold()
                && !btInfoResponse.getIsSnapshotRequired()
                && !btInfoResponse.getSendSnapshotIfError()
                && btDetails.hasSnapshotInfo())
            snapshotDecision = 1;
        // Response is slow
        if (!btDetails.hasSnapshotInfo()
                && btInfoResponse.hasCurrentSlowThreshold()
                && btDetails.getBtMetrics().getTimeTaken() > btInfoResponse.getCurrentSlowThreshold())
            snapshotDecision = 2;

        sb = builderOrNew(sb);
        sb.append(strings[7]);

        sb.append(strings[8] + btDetails.getBtInfoRequest().getBtIdentifier().getBtID());
        // Written as a boolean, so both 1 and 2 show as true and -1 as false.
        sb.append(strings[3] + (snapshotDecision > 0));
        sb.append(strings[11] + snapshotDecision);
        sb.append(strings[9] + btDetails.hasSnapshotInfo());
        sb.append(strings[6] + btDetails.getBtMetrics().getTimeTaken());
        // When the response has no threshold, the label at index 10 is written in place of a
        // number.
        sb.append(strings[1] + (btInfoResponse.hasCurrentSlowThreshold() ? btInfoResponse.getCurrentSlowThreshold() : strings[10]));
        sb.append(strings[5] + btInfoResponse.getIsSnapshotRequired());
        sb.append(strings[0] + btDetails.getBtMetrics().getIsError());
        sb.append(strings[2] + btInfoResponse.getSendSnapshotIfError());
        sb.append(strings[4] + btName);
        sb.append(strings[12] + instanceEnabled);

        // When the flag seen on entry was set, every call inverts the shared toggleFlag, so two
        // such calls leave it as it started.
        if (shortCircuit)
            AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
        return sb;
    }

    /**
     * Lets each append method accept null and still hand a usable builder on to the next helper.
     */
    private static StringBuilder builderOrNew(StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        return sb;
    }

    public static String concatLabeled(String prefix, String oldBtName, String newBtName, String btKey) {
        // The prefix goes to the StringBuilder constructor, which throws NullPointerException on a
        // null prefix. Null names or keys are appended as the text "null".
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(strings[16] + oldBtName);
        sb.append(strings[17] + newBtName);
        sb.append(strings[18] + btKey);
        return sb.toString();
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String str) {
        // Each character is XORed with one of five keys picked by its position modulo 5, so
        // positions 0 and 5 share a key. Applying the same steps twice gives back the input.
        char[] chars = str.toCharArray();
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] ^= key;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

}
