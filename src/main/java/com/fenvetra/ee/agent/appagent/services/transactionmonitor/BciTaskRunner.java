/*
 * Runs one batch of class scanning for a TransactionClassScanner, acting itself as the
 * JavaSpecificHook passed to runBatch. After the batch it flushes the scanner's event sink and
 * logs at debug level the batch count and elapsed ms. The constructor stores the scanner's inputs
 * as given; pending starts as an empty set and count at zero.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class BciTaskRunner
  implements JavaSpecificHook
{
  final Set<InterceptorBinding> bciSinks;
  final Map<String, String> options;
  final Set<String> names;
  final boolean verbose;
  final Class[] classes;
  final Set<InterceptorBinding> pending;
  volatile boolean running;
  int count;
  final TransactionClassScanner scanner;
  private static final String[] strings;

  static
  {
    strings = new String[] { decode(""), decode(""), decode(""), decode("") };
  }

  BciTaskRunner(TransactionClassScanner scanner, Class[] classes, Map<String, String> options, Set<String> names, Set<InterceptorBinding> bciSinks, boolean verbose, boolean running)
  {
    this.scanner = scanner;
    this.bciSinks = bciSinks;
    this.options = options;
    this.names = names;
    this.verbose = verbose;
    this.running = running;
    this.classes = classes;
    this.pending = new HashSet();
    this.count = 0;
  }

  /**
   * Any Throwable from the batch or the flush is logged as an error and ends the run. The finally
   * block still logs the duration, with batchCount left at 0 if runBatch threw.
   */
  public void run()
  {
    long startTime = System.currentTimeMillis();
    int batchCount = 0;
    try {
      batchCount = TransactionClassScanner.runBatch(this.scanner, this);

      TransactionClassScanner.getEventSink(this.scanner).flush();
    }
    catch (Throwable t) {
      TransactionClassScanner.getLogger().error(strings[0], t);
      return;
    } finally {
      long duration = System.currentTimeMillis() - startTime;
      if (TransactionClassScanner.getLogger().isDebugEnabled())
        TransactionClassScanner.getLogger().debug(strings[2] + batchCount + strings[3] + duration + strings[1]);
    }
  }

  // XOR-decodes a string table entry with a five-value key
  private static String decode(String s)
  {
    char[] cs = s.toCharArray();
    // The key cycles through 76, 45, 39, 44 and 121 by index mod 5, so index 5 wraps back to 76.
    for (int i = 0; i < cs.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 76;
          break;
        case 1:
          key = 45;
          break;
        case 2:
          key = 39;
          break;
        case 3:
          key = 44;
          break;
        default:
          key = 121;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs).intern();
  }
}
