/*
 * Method matcher that defers to MethodMatcher for the given method name but rejects two fixed
 * class names, checked against cc.getName() before the superclass runs. Every instance equals
 * every other and all share one hash code, so a hash-based collection keeps at most one of them,
 * whatever their method name or owner.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;

class ExcludedMethodMatcher extends MethodMatcher
{

	// Names for which this matcher never matches
	private static final String firstExcludedName = decode("");
	private static final String secondExcludedName = decode("");

	public ExcludedMethodMatcher(PojoMatchPointConfigurer service, String methodName)
	{
		super(methodName);
		this.owner = service;
	}

	@Override
	public boolean matches(ClassContext cc, ClassContext2 cc2, ClassHierarchyInfo classHierarchyInfo)
	{
		String label = cc.getName();

		// This is an exact name comparison, so subclasses of the excluded classes still reach the
		// superclass check.
		if (label.equals(secondExcludedName) || label.equals(firstExcludedName))
		{
			return false;
		}

		return super.matches(cc, cc2, classHierarchyInfo);
	}

	@Override
	public int hashCode()
	{
		return ExcludedMethodMatcher.class.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ExcludedMethodMatcher;
	}

	private static String decode(String src)
	{
		char[] chars = src.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			char key;
			switch (i % 5)
			{
				case 0: key = 113; break;
				case 1: key = 21; break;
				case 2: key = 93; break;
				case 3: key = 97; break;
				default: key = 62; break;
			}
			// The key cycles every five characters, so index 6 gets the second key.
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

    final PojoMatchPointConfigurer owner;
}
