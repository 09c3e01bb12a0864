/*
 * Ties the PHP Drupal business-transaction and entry-point types to the Drupal entry point
 * detector, and reports a display name built once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.matchrule.EntryPointDetectors;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

// to monitor Drupal
public final class PhpDrupalTransactionMonitor extends BaseTransactionMonitor
{
    /**
     * Public and mutable, with no reads of it in this class.
     */
    public static boolean enabled = false;

    private static final String name;

    @Override
    protected String getDisplayName()
    {
        return name;
    }

    @Override
    protected EntryPointDetector getConfiguration()
    {
        return EntryPointDetectors.getDrupalDetector();
    }

    /**
     * Both type arguments are the PHP_DRUPAL constants of their enums.
     */
    public PhpDrupalTransactionMonitor()
    {
        super(BusinessTransactionType.PHP_DRUPAL, TransactionEntryPointType.PHP_DRUPAL);
    }

    /**
     * The name is built by XORing each character with a key cycling by position mod 5 (0x4b, 0x0a,
     * 0x30, 0x04, 0x5d); this class has no separate one-character step.
     */
    static
    {
        String t = new String("");
        char[] chars = t.toCharArray();
        int i = 0;
        int m = 0;

        for (char c : chars)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4b;
                    break;
                }
                case 1:
                {
                    m = 0xa;
                    break;
                }
                case 2:
                {
                    m = 0x30;
                    break;
                }
                case 3:
                {
                    m = 0x04;
                    break;
                }
                default:
                {
                    m = 0x5d;
                    break;
                }

            }
            chars[i++] = (char)(c ^ m);
        }
        String y = new String(chars);
        y = y.intern();

        name = y;

    }

}
