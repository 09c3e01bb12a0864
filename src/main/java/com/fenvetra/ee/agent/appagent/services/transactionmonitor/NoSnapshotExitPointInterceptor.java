/*
 * Defines an exit-point monitor that keeps CustomExitPointMonitor's behaviour but switches
 * snapshot capture off and reports its own interceptor id, name and description. The name and
 * description are decoded once, at class load, through xorToString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class NoSnapshotExitPointInterceptor extends CustomExitPointMonitor
{
  public static final String NAME = xorToString("".toCharArray());
  public static final String DESCRIPTION = xorToString("".toCharArray());

  /**
   * Always false, so this monitor never asks for snapshots; apart from its id, name and
   * description, this is the only override it makes.
   */
  @Override
  protected boolean isSnapshotEnabled() { return false; }

  @Override
  public int getInterceptorId()
  {
    // The id is this class's ordinal in the registry's Id enum, so reordering that enum changes
    // the number returned here.
    return FastInterceptorClassRegistry.Id.NoSnapshotExitPointInterceptor.ordinal();
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

    // Decodes an obfuscated string constant by XOR with a repeating five-value key.
    private static String xorToString(char[] chars) {
        // Each char is XORed in place with the key chosen by its index modulo 5, so the key
        // repeats every five positions and the argument array is overwritten; interning makes
        // equal results share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
