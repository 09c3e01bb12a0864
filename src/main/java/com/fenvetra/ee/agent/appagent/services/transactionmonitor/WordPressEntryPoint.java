/*
 * Business-transaction monitor for WordPress PHP entry points. The constructor sets both the
 * business transaction type and the entry point type to PHP_WORDPRESS. The two overrides supply a
 * constant entry point name and a detector from EntryPointDetectorFactory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.matchrule.EntryPointDetectorFactory;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public final class WordPressEntryPoint extends BaseTransactionMonitor {
    public static boolean enabled;
    /**
     * Decoded once at class load and returned unchanged by getEntryPointName.
     */
    private static final String entryPointName =
            xorDecode("".toCharArray());
    public WordPressEntryPoint() {
        super(BusinessTransactionType.PHP_WORDPRESS, TransactionEntryPointType.PHP_WORDPRESS);
    }

    @Override
    protected String getEntryPointName() {
        return entryPointName;
    }

    @Override
    protected EntryPointDetector getEntryPointDetector() {
        // Asks the factory on each call; whether the same detector is returned each time is up to
        // the factory.
        return EntryPointDetectorFactory.getDetector();
    }

    // Decodes an obfuscated string constant with a five-byte repeating XOR key.
    private static String xorDecode(char[] chars) {
        for (int i = 0, iLen = chars.length; i < iLen; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 60);
                    break;
                case 1:
                    c = (char) (c ^ 100);
                    break;
                case 2:
                    c = (char) (c ^ 84);
                    break;
                case 3:
                    c = (char) (c ^ 21);
                    break;
                default:
                    c = (char) (c ^ 114);
                    break;
            }
            chars[i] = c;
        }
        // Interning makes the decoded name share one String instance with any equal interned
        // string.
        return new String(chars).intern();
    }
}
