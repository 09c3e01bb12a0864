/*
 * Builds an XML DOM of snapshot entries and ids, then writes it to a file under the manager's
 * snapshot directory. open creates the document with its root element and sets basePath, and
 * isReady opens on demand. The writeEntry overloads append entry elements, and the three-argument
 * form adds hotspot details. writeSnapshot optionally appends id elements, writes the document to
 * basePath plus a suffix, drops the document, and renames that file onto basePath. Because every
 * append dereferences document, open or isReady must succeed before writing, and again after each
 * writeSnapshot.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.util.ElementNameUtil;
import com.fenvetra.ee.util.XmlConfigException;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SnapshotXmlWriter {
    private final static Logger logger = Logger.getLogger(decodeString(toObfuscatedChars("")));

    private static final String[] encodedStrings = new String[] { decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars(""))
    };

    /**
     * Appended to basePath to name the file that is written first and then renamed.
     */
    private final static String fileSuffix = decodeString(toObfuscatedChars(""));

    private final SnapshotManager2 manager;

    // Instance data
    private String basePath;
    /**
     * Null until open succeeds and again after a successful file write; the append methods do not
     * check it.
     */
    ElementNameUtil document;

    public SnapshotXmlWriter(SnapshotManager2 manager) {
        this.manager = manager;
    }

    /**
     * Initialize this instance to a condition that is ready to be written to.
     *
     * @return true if this method succeeded, and false otherwise.
     */
    public boolean open() {
        String directory = manager.getSnapshotDirectory();

        // With no directory configured, open fails and document stays null.
        if (directory == null) {
            // No snapshot directory specified
            return false;
        }

        // The final file path is the snapshot directory, the platform separator, then the
        // component node path.
        basePath = directory + File.separator + manager.getComponentNodePath();

        try {
            // Each open starts a fresh document, discarding any entries not yet written.
            document = new ElementNameUtil();
            // The root element of the XML file
            document.getDocument().appendChild(document.getDocument().createElement(encodedStrings[2]));

            return true;
        } catch (ParserConfigurationException e) {
            // On parser configuration failure the error is logged and open returns false.
            logger.error(encodedStrings[1], e);
        }

        return false;
    }

    public boolean isReady() {
        // Opens only when no document exists; an existing document is reused.
        return document != null || open();
    }

    public void writeClassMethods(String className, String[] methodNames) {
        // The class name takes the transaction-name slot of a plain entry.
        writeEntry(className, methodNames);
    }

    public void writeIds(Set<Long> ids) {
        writeSnapshot(ids);
    }

    public void writeEntry(String txnName, String[] guids, boolean isCorrupted) {
        // This form marks the entry as carrying hotspot details and may flag corruption.
        addEntryElement(encodedStrings[3], txnName, guids,
                isCorrupted, true);
    }

    public void writeEntry(String txnName, String[] guids) {
        // Plain entry: never flagged corrupted and no hotspot details.
        addEntryElement(encodedStrings[0], txnName, guids, false, false);
    }


    /**
     * Write the specified document to disk.
     * File will be named: <code>snapshotDir</code>/<code>componentNodePath</code>
     */
    public void writeSnapshot(Set<Long> guids) {
        boolean bad = HotspotSnapshotController.deferredSnapshot;

        try {
            // Id elements are added only when the controller's cpuSnapshots flag is set: first the
            // manager's ids, then the caller's, with a null set skipped.
            if (HotspotSnapshotController.cpuSnapshots) {
                for (Long id : manager.getSnapshotIds()) {
                    addIdElement(encodedStrings[5], Long.valueOf(id.longValue()));

                    if (bad) {
                        break;
                    }
                }

                if (guids != null) {
                    for (Long id : guids) {
                        addIdElement(encodedStrings[5], id);

                        if (bad) {
                            break;
                        }
                    }
                }
            }

            // The document is written to this suffixed file first, and only afterwards replaces
            // basePath.
            String outputFileName = basePath + fileSuffix;

            logger.info(encodedStrings[9] + outputFileName);
            // If this throws XmlConfigException, document is kept and the catch below logs the
            // error.
            ElementNameUtil.writeToFile(document.getDocument().getDocumentElement(), outputFileName);
            // Cleared once written, so a later write needs open or isReady first.
            document = null;

            File finalFile = new File(basePath);
            File tempFile = new File(outputFileName);

            boolean success = true;

            // If the final file exists, delete it before renaming the temporary file
            if (finalFile.exists()) {
                if (!finalFile.delete()) {
                    success = false;
                    logger.warn(encodedStrings[10] + finalFile.getAbsolutePath() +
                        encodedStrings[7] + tempFile.getAbsolutePath()
                        + encodedStrings[13]);
                }
            }

            if (success) {
                // Rename the temporary file to the final file
                if (!tempFile.renameTo(finalFile)) {
                    logger.warn(encodedStrings[6] + tempFile.getAbsolutePath() +
                        encodedStrings[11] + finalFile.getAbsolutePath());

                    if (!bad) {
                        return;
                    }
                }

                logger.info(encodedStrings[12] + finalFile.getAbsolutePath() +
                    encodedStrings[8]);
            }
        } catch (XmlConfigException e) {
            logger.error(encodedStrings[4], e);
        }
    }

    /**
     * Adds one child of the root whose single attribute holds the id as decimal text.
     */
    private void addIdElement(String name, Long uid) {
        Element element = document.getDocument().createElement(name);
        element.setAttribute(encodedStrings[20], uid.toString());

        document.getDocument().getDocumentElement().appendChild(element);
    }

    private void addEntryElement(String type, String txnName, String[] guids,
                                 boolean isCorrupted, boolean hotspots) {
        boolean bad = HotspotSnapshotController.deferredSnapshot;

        Element element = document.getDocument().createElement(type);

        // The guids are joined into one attribute; the corruption attribute is set only when the
        // flag is true.
        element.setAttribute(encodedStrings[18], txnName);
        element.setAttribute(encodedStrings[15], StringUtils.join(guids));

        if (isCorrupted) {
            element.setAttribute(encodedStrings[17], encodedStrings[16]);
        }

        // For hotspot entries, each guid is looked up by transaction name and guid, and two
        // parallel lists are built with a separator between guids.
        if (hotspots) {
            StringBuilder calleeGuidList = new StringBuilder();
            StringBuilder hotspotList = new StringBuilder();

            for (String redirectGuid : guids) {
                HotspotEntry hotspotEntry = manager.findHotspot(txnName, redirectGuid);

                if (calleeGuidList.length() > 0) {
                    calleeGuidList.append("");
                    hotspotList.append("");
                }

                // The per-guid marker depends on whether the hotspot is missing, marked or
                // unmarked.
                calleeGuidList.append(((hotspotEntry == null) ? "" : ((hotspotEntry.isMarked())
                        ? ""
                        : "")));

                if (hotspotEntry != null) {
                    hotspotList.append("");

                    // Each count pair is written as key, separator, value, with a separator only
                    // between pairs.
                    for (Iterator<Map.Entry<Long, Long>> i =
                            hotspotEntry.getCounts().entrySet().iterator(); i.hasNext();) {
                        Map.Entry<Long, Long> entry = i.next();
                        Long key = entry.getKey();
                        Long value = entry.getValue();

                        hotspotList.append(key.toString()).append("")
                         .append(value.toString());

                        if (i.hasNext()) {
                            hotspotList.append("");
                        }

                        if (bad) {
                            break;
                        }
                    }

                    hotspotList.append("");
                }

                if (bad) {
                    break;
                }
            }

            element.setAttribute(encodedStrings[14], calleeGuidList.toString());
            element.setAttribute(encodedStrings[19], hotspotList.toString());
        }

        // The finished element becomes the root's last child.
        document.getDocument().getDocumentElement().appendChild(element);
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static char[] toObfuscatedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x60;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
