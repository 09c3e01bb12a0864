/*
 * Transaction monitor for PHP MVC entry points: it passes the PHP_MVC business transaction and
 * entry point types to BaseTransactionMonitor and takes its detector from
 * EntryPointDetectors.phpMvcDetector(). Its name is decoded once, in the static block, by XOR with
 * a key that repeats every five positions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.matchrule.EntryPointDetectors;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public final class PhpMvcEntryPoint extends BaseTransactionMonitor {

    public static boolean enabled;

    private static final String name;

    static {
        // Each character is decoded in place according to its position modulo 5, and the result is
        // interned before it is stored in name.
        char[] key1 = "".toCharArray();
        for (int i = 0, length = key1.length; i < length; i++) {
            key1[i] = (char) (key1[i] ^ (i % 5 == 0 ? 0x64 : (i % 5 == 1 ? 0x10 : (i % 5 == 2 ? 0x6C : (i % 5 == 3 ? 0x32 : 0x62)))));
        }
        name = new String(key1).intern();
    }

    public PhpMvcEntryPoint() {
        super(BusinessTransactionType.PHP_MVC, TransactionEntryPointType.PHP_MVC);
    }

    @Override
    protected EntryPointDetector getEntryPointDetector() {
        return EntryPointDetectors.phpMvcDetector();
    }

    @Override
    protected String getName() {
        return name;
    }
}
