/*
 * A class-visit listener that prints a banner followed by the visited class's name on standard
 * output and ignores hierarchy events. The private no-argument constructor can only be reached
 * from outside through the package-level constructor that takes a JdbcHookAccess.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassVisitListener;

class ConsolePrintHook implements ClassVisitListener
{
	/**
	 * Decoded once in the static block and placed before every printed class name.
	 */
	private static final String banner;

	// the banner is stored XOR-encoded and decoded when the class loads
	static {
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// This listener uses its own five-key cycle, chosen by position modulo 5, so its
			// banner only decodes with these keys.
			switch (index % 5) {
				case 0:
					key = 110;
					break;
				case 1:
					key = 118;
					break;
				case 2:
					key = 26;
					break;
				case 3:
					key = 16;
					break;
				default:
					key = 104;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		banner = new String(chars).intern();
	}

	private ConsolePrintHook()
	{
	}

	public void printEntry(ClassContext classContext, ClassInterceptorBinding binding)
	{
		// Output goes straight to System.out rather than to the agent logger, so it shows on the
		// process console. A null classContext throws here.
		System.out.println(banner + classContext.getClassName() + "");
	}

	/**
	 * The body is empty, so hierarchy visits produce no output.
	 */
	public void visitHierarchy(ClassContext classInfo, ClassContext2 subClassInfo, ClassHierarchyInfo chi, ClassInterceptorBinding binding)
	{
	}

	ConsolePrintHook(JdbcHookAccess access)
	{
		this();
	}
}
