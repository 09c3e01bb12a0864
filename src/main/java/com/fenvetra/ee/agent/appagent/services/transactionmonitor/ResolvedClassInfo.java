/*
 * Reusable per-call context that holds a method name, a declaring type and a target object, and
 * resolves a class from the target only when needed. resolveClass reads one named value from the
 * target with ReflectionHelper, then a second from that result, and caches the second value's
 * class. configure sets the three inputs and clears the cache, and reset clears everything before
 * the superclass reset. getClassName and getSimpleClassName trigger resolution and return null if
 * it failed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ResolvedClassInfo extends AbstractInterceptContext implements TargetInfo
{

	private String methodName;
	private String declaringType;
	private Object target;
	private Class<?> resolvedClass;
	/**
	 * Set before the reflective lookup and cleared only on success. After a null value or an
	 * exception it stays true, so later calls return null without retrying until configure or
	 * reset runs.
	 */
	private boolean resolving;

	private static Logger log = Logger.getLogger(decodeChars(toChars("")));

	@Override
	public void reset()
	{
		methodName = null;
		declaringType = null;
		resolvedClass = null;
		target = null;
		resolving = false;
		super.reset();
	}

	public ResolvedClassInfo()
	{
	}

	public ResolvedClassInfo configure(String authService, String authClass, Object authInstance)
	{
		// authService becomes the method name, authClass the declaring type and authInstance the
		// target.
		methodName = authService;
		declaringType = authClass;
		target = authInstance;
		resolvedClass = null;
		resolving = false;
		return this;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public String getDeclaringType()
	{
		return declaringType;
	}

	public String getClassName()
	{
		resolveClass();
		return resolvedClass != null ? resolvedClass.getName() : null;
	}

	public String getSimpleClassName()
	{
		resolveClass();
		return resolvedClass != null ? resolvedClass.getSimpleName() : null;
	}

	private Class<?> resolveClass()
	{
		// The flag only decides whether the extra warnings below are logged.
		boolean flag = TransactionNameResolver.controlFlag;
		String[] decoded = strings;
		if (resolvedClass == null)
		{
			if (!resolving)
			{
				try
				{
					resolving = true;
					Object credential = ReflectionHelper.getValue(target, decoded[10]);
					if (credential != null)
					{
						Object authToken = ReflectionHelper.getValue(credential, decoded[6]);
						if (authToken != null)
						{
							// The cached class is that of the second value, not of the target
							// itself.
							resolvedClass = authToken.getClass();
							resolving = false;
							if (flag)
							{
								log.warn(decoded[8]);
							}
						}
						else
						{
							log.warn(decoded[8]);
						}

						if (flag)
						{
							log.warn(decoded[7]);
						}
					}
					else
					{
						log.warn(decoded[7]);
					}
				}
				catch (ReflectionException2 fault)
				{
					// The message includes the target's text, or a fixed placeholder when the
					// target is null.
					log.error(decoded[4] + (target != null ? target.toString() : decoded[9]) + decoded[5] + fault.toString(), fault);
				}
			}
		}
		return resolvedClass;
	}

	@Override
	public String toString()
	{
		boolean flag = TransactionNameResolver.controlFlag;
		String[] decoded = strings;
		// Builds a prefix, then three labelled values each closed by a quote, then a closing
		// brace.
		StringBuilder sb = new StringBuilder();
		sb.append(decoded[2]);
		sb.append(decoded[0]).append(methodName).append('\'');
		sb.append(decoded[1]).append(declaringType).append('\'');
		sb.append(decoded[3]).append(target).append('\'');
		sb.append('}');
		String result = sb.toString();
		if (AFastMethodInterceptor.controlFlag)
		{
			// Building the string also inverts TransactionNameResolver.controlFlag when
			// AFastMethodInterceptor.controlFlag is set, which changes the warnings resolveClass
			// logs.
			TransactionNameResolver.controlFlag = !flag;
		}
		return result;
	}

	/**
	 * toString uses entries 0 to 3 and resolveClass uses entries 4 to 10.
	 */
	private static final String[] strings = { decodeChars(toChars("")),
		decodeChars(toChars("")),
		decodeChars(toChars("")),
		decodeChars(toChars("")),
		decodeChars(toChars("")),
		decodeChars(toChars("")),
		decodeChars(toChars("")),
		decodeChars(toChars("")),
		decodeChars(toChars("")),
		decodeChars(toChars("")),
		decodeChars(toChars("")) };

	private static char[] toChars(String src) {
		char[] chars = src.toCharArray();
		if (chars.length == 1) {
			// A one-character input gets an extra XOR here before decodeChars applies its own key.
			chars[0] ^= '(';
		}
		return chars;
	}

	private static String decodeChars(char[] chars) {
		for (int ii = 0, jj = chars.length; ii < jj; ii++) {
			chars[ii] ^= (char) (ii % 5 != 0 ? ii % 5 != 1 ? ii % 5 != 2 ? ii % 5 != 3 ? '(' : 't' : 'y' : '%' : 'j');
		}
		return new String(chars).intern();
	}
}
