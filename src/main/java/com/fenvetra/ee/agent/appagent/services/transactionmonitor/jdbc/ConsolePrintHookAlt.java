/*
 * The same console listener as ConsolePrintHook, with a different banner. Each visited class's
 * name is printed on standard output behind that banner, and hierarchy events do nothing.
 * Construction from outside goes through the package-level constructor that takes a
 * JdbcHookAccess.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassVisitListener;

class ConsolePrintHookAlt implements ClassVisitListener
{
	/**
	 * Decoded once at class load and prepended to each class name this listener prints.
	 */
	private static final String banner;

	// the banner is stored XOR-encoded and decoded when the class loads
	static {
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The five keys differ from ConsolePrintHook's except the first, so these encoded
			// strings are not interchangeable with that class's strings.
			switch (index % 5) {
				case 0:
					key = 110;
					break;
				case 1:
					key = 4;
					break;
				case 2:
					key = 77;
					break;
				case 3:
					key = 27;
					break;
				default:
					key = 53;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		banner = new String(chars).intern();
	}

	private ConsolePrintHookAlt()
	{
	}

	public void printEntry(ClassContext classContext, ClassInterceptorBinding binding)
	{
		// Writes to System.out, not the logger, and dereferences classContext without a null
		// check.
		System.out.println(banner + classContext.getClassName() + "");
	}

	/**
	 * The empty body means only printEntry has any visible effect.
	 */
	public void visitHierarchy(ClassContext classInfo, ClassContext2 subClassInfo, ClassHierarchyInfo chi, ClassInterceptorBinding binding)
	{
	}

	ConsolePrintHookAlt(JdbcHookAccess access)
	{
		this();
	}
}
