/*
 * Reads snapshot configuration XML files from the manager's snapshot directory and feeds their
 * contents to the manager's registrar. load lists the files that SnapshotFileFilter accepts for
 * the component path, then logs and parses each one. loadFile handles three kinds of child
 * elements of the document root, in order. Method rules are registered as generic or hotspot
 * methods and enable the registrar. Class-method records come next. Pending ids come last, after a
 * reporting sync on the transaction monitor. Element and attribute names come from the static
 * string table built by the xor helpers. When HotspotSnapshotController.singlePass is set, each
 * loop stops after its first item.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class SnapshotConfigLoader {
    private static final Logger logger = Logger.getLogger(SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")));
    private static final String[] strings = new String[]{SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")), SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")), SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")), SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")), SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")), SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")), SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")), SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")), SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")), SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")), SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")), SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")), SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars("")), SnapshotConfigLoader.xorToString(SnapshotConfigLoader.toXorChars(""))};

    /**
     * Returns false when no directory is configured or when the path is missing, unreadable or not
     * a directory. It returns true for a usable directory even if no file matches or a file fails
     * to parse.
     */
    public boolean load(SnapshotManager2 snapshotManager) {
        String dir = snapshotManager.getSnapshotDirectory();
        if (dir == null) {
            return false;
        }
        File snapshotFile = new File(dir);
        File[] files = null;
        String targetFileName = snapshotManager.getComponentPath();
        if (snapshotFile.exists() && snapshotFile.canRead() && snapshotFile.isDirectory()) {
            // listFiles returns null on an I/O error, which is handled the same as finding no
            // matching files.
            if ((files = snapshotFile.listFiles(new SnapshotFileFilter(this, targetFileName))) != null && files.length > 0) {
                for (File f : files) {
                    logger.info(strings[0] + f.getAbsolutePath());
                    this.loadFile(f, snapshotManager.getTracker());
                    if (HotspotSnapshotController.singlePass) break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A parse failure is logged with the file path and skips the whole file, so nothing from that
     * file is registered.
     */
    private void loadFile(File file, SnapshotMethodRegistrar tracker) {
        Document doc = null;
        try {
            doc = XmlUtils.parseFile(file);
        }
        catch (Exception e) {
            logger.error(strings[7] + file.getAbsolutePath(), (Throwable)e);
            return;
        }
        Collection methods = XmlUtils.getChildElementsByName((Node) doc.getDocumentElement(), strings[8]);
        if (methods != null && methods.size() > 0) {
            for (Object item : methods) {
                Element element = (Element) item;
                String className = element.getAttribute(strings[3]);
                // The ignore-case attribute is read with false as the default.
                boolean methodIgnoreCase = StringUtils.getBoolean(element.getAttribute(strings[10]), false);
                String methodInclude = element.getAttribute(strings[1]);
                String timeInclude = element.getAttribute(strings[6]);
                register: {
                    // Class names containing either marker go to registerGenericMethods, with the
                    // name cut at the first occurrence of another marker; all other names go to
                    // registerHotspotMethods with the full attribute. Normally only one of the two
                    // is called, but with singlePass set the generic branch falls through and both
                    // are called.
                    if (className.contains(strings[11]) || className.contains(strings[12])) {
                        tracker.registerGenericMethods(className.substring(0, className.indexOf(strings[4])), StringUtils.splitToList(element.getAttribute(strings[13])), methodIgnoreCase, methodInclude != null ? StringUtils.splitToList(methodInclude) : null);
                        if (!HotspotSnapshotController.singlePass) break register;
                    }
                    tracker.registerHotspotMethods(element.getAttribute(strings[3]), StringUtils.splitToList(element.getAttribute(strings[13])), methodIgnoreCase, methodInclude != null ? StringUtils.splitToList(methodInclude) : null, timeInclude != null ? Arrays.asList(StringUtils.split(timeInclude, "")) : null);
                }
                // The registrar is enabled after each method element, whichever branch registered
                // it.
                tracker.setEnabled(true);
                if (HotspotSnapshotController.singlePass) break;
            }
        }
        methods = XmlUtils.getChildElementsByName((Node) doc.getDocumentElement(), strings[2]);
        if (methods != null && methods.size() > 0) {
            for (Object item : methods) {
                Element element = (Element) item;
                // Each class element passes its class and method attributes on unchanged.
                tracker.recordClassMethods(element.getAttribute(strings[3]), element.getAttribute(strings[13]));
                if (HotspotSnapshotController.singlePass) break;
            }
        }
        methods = XmlUtils.getChildElementsByName((Node) doc.getDocumentElement(), strings[5]);
        // The sync runs whenever the element list is non-null, even if it is empty, and it runs
        // before any id is added.
        if (methods != null) {
            TransactionMonitorService.getTransactionMonitor().getReporting().sync();
            for (Object item : methods) {
                // A non-numeric id makes Long.valueOf throw NumberFormatException. Nothing here
                // catches it, so it stops loading the rest of the file and propagates out of load.
                tracker.addPendingId(Long.valueOf(((Element) item).getAttribute(strings[9])));
                if (HotspotSnapshotController.singlePass) break;
            }
        }
    }

    /**
     * For a one-character input, that character is xored with 21 before xorToString runs; the
     * array is changed in place.
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            char[] cArray = chars;
            cArray[0] = (char)(cArray[0] ^ 21);
        }
        return chars;
    }

    /**
     * Xors each character in place with keys 12, 14, 106, 102 and 21, picked by position modulo 5;
     * the result is interned.
     */
    private static String xorToString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; ++i) {
            int mod = i % 5;
            chars[i] = (char)(chars[i] ^ (mod == 0 ? 12 : (mod == 1 ? 14 : (mod == 2 ? 106 : (mod == 3 ? 102 : 21)))));
        }
        return new String(chars).intern();
    }
}
