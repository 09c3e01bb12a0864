/*
 * Builds one or two log lines about the running kernel from six strings prepared once at class
 * load. logAgentInfo joins those strings with the kernel description from AgentKernelLoader and
 * the name and flags of the AgentKernel singleton, so both must be ready before it is called.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.util.logging.AgentLogger;

public class AgentInfoLogger
{
	private static final String[] messages;

	static {
		// Six slots, and logAgentInfo reads every index from 0 to 5, so each one has to be filled
		// here before messages is published.
		final String[] buffer = new String[6];
		String source = decode("");
		buffer[0] = source.intern();
		source = decode("");
		buffer[1] = source.intern();
		source = decode("");
		buffer[2] = source.intern();
		source = decode("");
		buffer[3] = source.intern();
		source = decode("");
		buffer[4] = source.intern();
		source = decode("");
		buffer[5] = source.intern();

		messages = buffer;
	}

	/**
	 * XOR-decodes an obfuscated string literal.
	 */
	private static String decode(String encoded) {
		// Each char is XORed with one of five keys picked by its index modulo 5; for example,
		// index 7 uses key 110. Applying the method twice gives back the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 95;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 110;
					break;
				case 3:
					key = 22;
					break;
				default:
					key = 101;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

	/**
	 * Writes kernel details to the given logger.
	 *
	 * @param agentLogger logger to write to
	 */
	public static void	logAgentInfo(AgentLogger agentLogger) 	{
		String summaryLine = messages[3]  + AgentKernelLoader.getKernel().getDescription() + messages[2] + AgentKernel.getInstance().getName() + "";

        agentLogger.info(summaryLine);

        // The second line is written only when detail logging is on. It ends with messages[5] when
        // the kernel is active and with messages[4] otherwise.
        if (AgentKernel.getInstance().isDetailEnabled()) {

            String detailLine = messages[1] + AgentKernelLoader.getKernel().getDescription() + messages[0] +
        		(AgentKernel.getInstance().isActive() ? messages[5] : messages[4]) +
                "";

            agentLogger.info(detailLine);
        }
	}
}
