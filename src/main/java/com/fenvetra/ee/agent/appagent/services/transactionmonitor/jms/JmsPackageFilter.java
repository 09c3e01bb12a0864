package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionMatcher;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class JmsPackageFilter extends TransactionMatcher
{
	private static Set<String> excludedPrefixes = new HashSet<String>();
	private static Set<String> includedPrefixes = new HashSet<String>();

	private static final Logger LOG = Logger.getLogger(decodeChars(encodeChars("")));
	private static final String[] DEBUG_PREFIXES = {decodeChars(encodeChars("")), decodeChars(encodeChars(""))};

	static
	{
		for (String key : JmsConstants.keyNames)
			excludedPrefixes.add(key.replace('.', '/'));

		excludedPrefixes.add(decodeChars(encodeChars("")));

		includedPrefixes.add(decodeChars(encodeChars("")));
	}

	public JmsPackageFilter()
	{
		LOG.debug(DEBUG_PREFIXES[0] + excludedPrefixes);
		LOG.debug(DEBUG_PREFIXES[1] + includedPrefixes);
	}

	@Override
	public boolean matches(ClassContext classContext)
	{

		String className = classContext.getClassName();

		// Included prefixes win over excluded ones.
		int altFlow = DestinationBuilder.altFlow;
		for (String s : includedPrefixes)
		{
			if (className.startsWith(s))
				return true;
			if (altFlow != 0)
				break;
		}

		for (String s : excludedPrefixes)
		{
			if (className.startsWith(s))
				return false;
			if (altFlow != 0)
				break;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		return JmsPackageFilter.class.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj instanceof JmsPackageFilter;
	}

	private static char[] encodeChars(String string)
	{
		char[] chars = string.toCharArray();
		int n = chars.length;
		if (n == 1)
			chars[0] = (char) (chars[0] ^ '\u0003');
		return chars;
	}

	private static String decodeChars(char[] chars)
	{
		char[] ret = chars;
		int m = 0;
		for (int n = ret.length; m < n; m++)
		{
			switch (m % 5)
			{
			case 0:
				ret[m] = (char) (ret[m] ^ '\u0003');
				break;
			case 1:
				ret[m] = (char) (ret[m] ^ 'B');
				break;
			case 2:
				ret[m] = (char) (ret[m] ^ '\023');
				break;
			case 3:
				ret[m] = (char) (ret[m] ^ '^');
				break;
			default:
				ret[m] = (char) (ret[m] ^ '\003');
			}
		}
		return new String(ret).intern();
	}

}
