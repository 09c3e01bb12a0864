/*
 * Supplies a transaction monitor whose deadlock check asks the JVM thread bean for the ids of
 * deadlocked threads. The constructor hands its collaborators and a LoggerAdapter around this
 * class's logger to the parent, then applies defaultConfig. The static block runs before any
 * instance exists, so the logger the adapter wraps is already set.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionMonitor;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class DeadlockDetector extends AbstractTransactionMonitor
{
    private static final Logger log;
    
    public DeadlockDetector(com.fenvetra.ee.agent.commonservices.ServiceManager manager, IConfigurationChannel channel, com.fenvetra.ee.util.spi.TaskExecutor executor)
    {
        super(manager, executor, channel, new LoggerAdapter(log));
        // Configuration is applied only after the parent constructor has received the manager,
        // executor and channel.
        super.configure(defaultConfig);
    }

	@Override
	protected long[] findDeadlockedThreadIds() {
		// ThreadMXBean.findDeadlockedThreads returns null, not an empty array, when no threads are
		// deadlocked, so callers must allow for null.
		return threadMXBean.findDeadlockedThreads();
	}

    static {
        log = Logger.getLogger(xorDecode("".toCharArray()));
    }

	/** Decodes an obfuscated constant with a five-byte repeating XOR key. */
	private static String xorDecode(char[] chars) {
		int length = chars.length;
		char[] array = chars;
		int i = 0;
		while (length > i) {
			char c = array[i];
			int value;
			// The caller's array is rewritten in place, and the key cycles with the index, so
			// position 5 uses the same key as position 0. The result is interned, so equal results
			// share one String instance.
			switch (i % 5) {
			case 0:
				value = c;
				value ^= 35;
				array[i] = (char) value;
				i++;
				continue;
			case 1:
				value = c;
				value ^= 88;
				array[i] = (char) value;
				i++;
				continue;
			case 2:
				value = c;
				value ^= 123;
				array[i] = (char) value;
				i++;
				continue;
			case 3:
				value = c;
				value ^= 51;
				array[i] = (char) value;
				i++;
				continue;
			default:
				value = c;
				value ^= 38;
				array[i] = (char) value;
				i++;
			}
		}
		return new String(array).intern();
	}

}
