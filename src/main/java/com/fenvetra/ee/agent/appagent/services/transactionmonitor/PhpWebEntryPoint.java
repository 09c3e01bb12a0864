/*
 * Sets up PHP web requests as a transaction entry point. The constructor fixes both the business
 * transaction type and the entry point type to PHP_WEB. newDetector supplies a
 * PhpNormalMatchPointRule, which the base monitor uses to match requests.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.matchrule.PhpNormalMatchPointRule;
import com.fenvetra.matchrule.EntryPointDetector;

public final class PhpWebEntryPoint extends BaseTransactionMonitor
{
  public static boolean flowFlag = false;
  private static final String TYPE_NAME = xorToString("".toCharArray());

  public PhpWebEntryPoint()
  {
    super(BusinessTransactionType.PHP_WEB, TransactionEntryPointType.PHP_WEB);
  }

  @Override
  protected String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  protected EntryPointDetector newDetector() {
    // A new rule object is built on every call and never shared between callers.
    return new PhpNormalMatchPointRule();
  }

    // Decodes an obfuscated string constant by XOR with a repeating five-value key.
    private static String xorToString(char[] chars) {
        // Same in-place XOR as the other decoders, with this class's own five-value key; the key
        // index starts again at 0 for each string.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
