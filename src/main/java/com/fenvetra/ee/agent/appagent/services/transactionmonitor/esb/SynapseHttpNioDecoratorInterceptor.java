/*
 * Copies one configuration value onto the first argument of the intercepted call. At method begin
 * it walks a reflective chain from the target: a no-arg call, then a one-String call with
 * reflectionArgs, then another no-arg call. It then reads the property named strings[9] and passes
 * that key and its value to a two-String method of parameters[0]. Nothing is kept for method end,
 * which does no work.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ReflectiveWebServiceInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 *  Reads a value from the configuration reachable from the target and passes it,
 *  together with its key, to a method of the first intercepted parameter.
 */
public class SynapseHttpNioDecoratorInterceptor extends AbstractBciInterceptor {
	private static final int interceptorId;
    private static final String name;
    private static final String description;
    /**
     * Built per instance from strings[10], which the static initializer has already set; the same
     * array is reused as the single String argument on every call.
     */
    private final Object[] reflectionArgs = new Object[]{strings[10]};
	private static final Logger logger;
	/**
	 *  @inheritDoc
	 */
	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		// onMethodBegin reads parameters[0], so it needs the intercepted arguments passed in.
		return true;
	}

	/**
	 *  @inheritDoc
	 */
	@Override
	public Object onMethodBegin(Object object, String className, String methodName,
			Object[] parameters, int registrationId) {
		Object target = object;
		// A null target, or a null or empty argument list, only logs a warning; neither path makes
		// any reflective call.
		if (target == null) {
			logger.warn(strings[7]);
		}
		else if (parameters == null || parameters.length == 0) {
			logger.warn(strings[8]);
		}
		else {
			try {
                Object targetServer = ReflectionHelper.invokeNoArg(target, strings[0]);
				// Either null in the chain ends the call early with a warning.
				if (targetServer == null) {
					logger.warn(strings[5]);
					return null;
				}
				
				Object serverWriter = ReflectionHelper.invokeMethodChecked(targetServer, 
				        strings[6], ReflectUtil.STRING_PARAM_TYPES, reflectionArgs);
				
				if (serverWriter == null) {
					logger.warn(strings[1]);
					return null;
				}

				Object epConfig = ReflectionHelper.invokeNoArg(serverWriter, strings[3]);
				String epName = (String) ReflectiveWebServiceInfo.getPropertyValue(epConfig, strings[9]);
				ReflectionHelper.invokeMethodChecked(parameters[0], strings[2], ReflectUtil.STRING_STRING_PARAM_TYPES, 
				        new Object[]{strings[9], epName});

			} catch (ReflectionException2 e) {
				// Failures flagged as suppressed are dropped silently; others are logged with
				// their stack trace, and the call still returns normally.
				if (!e.isSuppressed())
				    logger.warn(strings[4], e);
			}
		}
		// Always null, so onMethodEnd gets no state from here.
		return null;
	}

	/**
	 *  @inheritDoc
	 */
	@Override
	public void onMethodEnd(Object target, Object returnValue, String className,
			String methodName, Object[] parameters, Throwable throwable,
			Object state, int registrationId) {
	}

	/**
	 *  @inheritDoc
	 */
	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	/**
	 *  @inheritDoc
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 *  @inheritDoc
	 */
	@Override
	public String getDescription() {
		return description;
	}

	private static final String[] strings;

	static {
		String[] decoded = new String[11];
		name = decryptString(toXorChars(""));
		description = decryptString(toXorChars(""));
		decoded[0] = decryptString(toXorChars(""));
		decoded[1] = decryptString(toXorChars(""));
		decoded[2] = decryptString(toXorChars(""));
		decoded[3] = decryptString(toXorChars(""));
		decoded[4] = decryptString(toXorChars(""));
		decoded[5] = decryptString(toXorChars(""));
		decoded[6] = decryptString(toXorChars(""));
		decoded[7] = decryptString(toXorChars(""));
		decoded[8] = decryptString(toXorChars(""));
		decoded[9] = decryptString(toXorChars(""));
		decoded[10] = decryptString(toXorChars(""));
		strings = decoded;
		// The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id
		// changes it.
		interceptorId = FastInterceptorClassRegistry.Id.SynapseHttpNioDecorator.ordinal();
		logger = Logger.getLogger(decryptString(toXorChars("")));
	}

	/**
	 * Only a one-character input is altered, by XOR with 79, before decryptString runs its key
	 * cycle.
	 */
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 79);
		}
		return chars
				;
	}

	// XOR-decodes an obfuscated string constant with a repeating five-value key.
	private static String decryptString(char[] chars) {
		// Index i uses the key for i % 5, so index 6 takes 74; the array is changed in place and
		// the interned result is shared.
		for (int i = 0, len = chars.length; i < len; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 49;
					break;
				case 3:
					key = 73;
					break;
				default:
					key = 79;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
