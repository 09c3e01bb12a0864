/*
 * Wraps reflective access to JMS messages and destinations, so the agent can read message text,
 * properties, correlation ids and destination names without linking against the JMS types. Each
 * accessor calls a ReflectionHelper method and catches ReflectionException2. It logs unless the
 * exception reports logging as suppressed, then returns a fallback of empty string, null or false.
 * trySetHeader writes one header; when that write fails with a cause of the class named by
 * STRINGS[23] and the caller's package is registered, resetProperties copies the properties out,
 * writes them back and retries the header. A failure inside resetProperties sets a static flag
 * that stops all later attempts. buildDestination classifies a destination by a hostname check or
 * by its class hierarchy, then fills a DestinationBuilder through createDestination.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyTypeHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

/**
 * Class that isolates all JMS Message access via reflection, including exception handling.
 * It ensures that logging of exceptions doesn't happen too verbosely,
 * and that all exceptions are properly accounted for.
 */
public class JmsMessageHelper extends JmsPropertyBase
{
	/**
	 * Name of the logger that receives the package error from trySetHeader; it is public so other
	 * code can address the same logger.
	 */
	public static final String LOGGER_NAME = decodeChars(encodeChars(""));

	/**
	 * Log fragments, method names and class names for the reflective calls below, addressed only
	 * by index; each index is fixed by its use, so entries must not be reordered or removed.
	 */
	private final static String[] STRINGS = {
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars(""))
	};

	private static final Logger LOG = Logger.getLogger(decodeChars(encodeChars("")));

	/**
	 * Keys returned by getMessageClass; EXIT_TRACKER_CLASS doubles as the fallback when neither
	 * named supertype matches.
	 */
	private static final Class<?> TEXT_MESSAGE_CLASS = TextMessageImpl.class;
	private static final Class<?> MAP_MESSAGE_CLASS = JmsMapMessage.class;
	private static final Class<?> EXIT_TRACKER_CLASS = JmsExitCallTracker.class;

	private static final Logger ERROR_LOGGER = Logger.getLogger(LOGGER_NAME);

	/**
	 * Static and unsynchronized, so it is shared by every caller; resetProperties sets it on its
	 * first reflective failure and nothing here clears it again.
	 */
	private static boolean collectionDisabled = false;

	/**
	 * Only static members are used, so instances are never created.
	 */
	private JmsMessageHelper()
	{
	}

	public static void requireJmsMessage(Object message)
	{
		if (!isJmsMessage(message))
		{
			throw new IllegalArgumentException(STRINGS[11] + message.getClass() + STRINGS[12] + STRINGS[13]);
		}
	}

	/**
	 * Matching by class name avoids needing the JMS type on this class's classpath;
	 * ClassNotFoundException is logged, the class is dumped only at debug level, and the result is
	 * false.
	 */
	public static boolean isJmsMessage(Object message)
	{
		// The class may be missing from our classpath, so it is matched by name.
		try
		{
			if (ReflectionHelper.isInstanceOfName(STRINGS[13], message)) return true;
			return false;
		}
		catch (ClassNotFoundException e)
		{
			LOG.warn(STRINGS[55] + message.getClass() + STRINGS[54] + e);
			if (LOG.isDebugEnabled()) ReflectionHelper.dumpClassToStdout(message.getClass());
		}

		return false;
	}

	/**
	 * Supertypes are checked by name in a fixed order, STRINGS[10] before STRINGS[9], so a class
	 * matching both gets TEXT_MESSAGE_CLASS.
	 */
	public static Class getMessageClass(Object message)
	{
		if (ReflectionHelper.hasSupertypeNamed(message.getClass(), STRINGS[10]))
		{
			return TEXT_MESSAGE_CLASS;
		}

		if (ReflectionHelper.hasSupertypeNamed(message.getClass(), STRINGS[9]))
		{
			return MAP_MESSAGE_CLASS;
		}

		return EXIT_TRACKER_CLASS;
	}

	/**
	 * A reflection failure yields the empty string, while a null returned by the invoked method
	 * passes through as null.
	 */
	public static String getText(Object message)
	{
		try
		{
			return (String) ReflectionHelper.invokeNoArgMethod(message, STRINGS[15]);
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isLoggingSuppressed())
				LOG.warn(STRINGS[14] + ex.getMessage(), ex);
		}

		return "";
	}

	public static String getStringProperty(Object message, String name)
	{
		return (String) getProperty(message, JMSPropertyType.STRING, name);
	}

	/**
	 * The method name is built as STRINGS[17] + the type name from JMSPropertyTypeHelper +
	 * STRINGS[16], and the property name is the single String argument described by
	 * STRING_ARG_TYPES from JmsPropertyBase; failures yield null.
	 */
	public static Object getProperty(Object message, JMSPropertyType propType, String name)
	{
		try
		{
			return ReflectionHelper.invokeMethodChecked(message,
					STRINGS[17] + JMSPropertyTypeHelper.getTypeName(
							propType)
							+ STRINGS[16],
					STRING_ARG_TYPES,
					new Object[]{name});
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isLoggingSuppressed())
				LOG.warn(STRINGS[18] + name + STRINGS[3] + ex.getMessage(), ex);
		}

		return null;
	}

	/**
	 * Same call as getProperty, except that the method name stops after the type name and a
	 * failure yields the empty string instead of null.
	 */
	public static Object getPropertyOrEmpty(Object message, JMSPropertyType propType, String name)
	{
		try
		{
			return ReflectionHelper.invokeMethodChecked(message,
					STRINGS[17] + JMSPropertyTypeHelper.getTypeName(
							propType),
							STRING_ARG_TYPES,
					new Object[]{name});
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isLoggingSuppressed())
				LOG.warn(STRINGS[18] + name + STRINGS[3] + ex.getMessage(), ex);
		}

		return "";
	}

	/**
	 * The result is unboxed from Boolean, so a null return from the invoked method raises
	 * NullPointerException, which this catch does not handle; reflection failures yield false.
	 */
	public static boolean getBooleanProperty(Object message, String name)
	{
		try
		{
			return (Boolean) ReflectionHelper.invokeMethodChecked(message,
					STRINGS[36], STRING_ARG_TYPES, new Object[]{name});
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isLoggingSuppressed())
				LOG.warn(STRINGS[35] + name + STRINGS[3] + ex.getMessage(), ex);
		}

		return false;
	}

	/**
	 * Same shape as getBooleanProperty but invokes the method named by STRINGS[32] and logs with
	 * STRINGS[31].
	 */
	public static boolean getBooleanPropertyValue(Object message, String name)
	{
		try
		{
			return (Boolean) ReflectionHelper.invokeMethodChecked(message,
					STRINGS[32], STRING_ARG_TYPES, new Object[]{name});
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isLoggingSuppressed())
				LOG.warn(STRINGS[31] + name + STRINGS[3] + ex.getMessage(), ex);
		}

		return false;
	}

	/**
	 * Reflection failure yields the empty string; the cast to String is not guarded.
	 */
	public static String getDestinationName(Object message)
	{
		try
		{
			return (String) ReflectionHelper.invokeNoArgMethod(message, STRINGS[39]);
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isLoggingSuppressed())
				LOG.warn(STRINGS[40] + ex.getMessage(), ex);
		}

		return "";
	}

	/**
	 * altFlow is read once, so one call sees a consistent value. When altFlow is false and the
	 * cause matches, the method returns after the package check without the generic warning. A
	 * registered owner package triggers resetProperties silently. Any other owner logs to
	 * ERROR_LOGGER. Other causes fall through to the warning.
	 */
	public static void trySetHeader(Object owner, Object message, String propName)
	{
		boolean altFlow = JmsFlags.altFlow;
		try
		{
			setHeader(message, STRINGS[2], propName);
		}
		catch (ReflectionException2 ex)
		{
			try
			{
				if (ex.getCause() != null && ReflectionHelper.isInstanceOfName(STRINGS[23], ex.getCause()))
				{
					Set packages = PackageRegistry.getPackageNames();
					// A null owner leaves origin empty, and that value is then looked up among the
					// registered packages.
					String origin = "";
					if (owner != null)
					{
						origin = owner.getClass().getPackage().getName();
					}

					if (LOG.isDebugEnabled())
					{
						LOG.debug(STRINGS[25] + (owner == null ? STRINGS[27] : owner.getClass()) + STRINGS[19] + packages);
					}

					// Breaking out of this block skips the ERROR_LOGGER call, which is how a
					// registered package avoids the error.
					checkPackage:
					{
						if (packages.contains(origin))
						{
							if (LOG.isDebugEnabled())
							{
								LOG.debug(STRINGS[22]);
							}

							resetProperties(message, propName);
							if (!altFlow)
							{
								break checkPackage;
							}
						}

						if (!ex.isLoggingSuppressed())
						{
							ERROR_LOGGER.error(
								STRINGS[21] + origin + STRINGS[24] + STRINGS[28] +
								STRINGS[29]);
						}
					}

					if (!altFlow)
					{
						return;
					}
				}

				// Reached for failures whose cause is absent or of another class, and, when
				// altFlow is true, also after the package check.
				if (!ex.isLoggingSuppressed())
					LOG.warn(STRINGS[20] + propName + STRINGS[3] + ex.getMessage(), ex);
			}
			catch (ClassNotFoundException e)
			{
				// Thrown by isInstanceOfName when the class named by STRINGS[23] cannot be
				// resolved; the original reflection exception is what gets logged.
				LOG.warn(STRINGS[26], ex);
			}
		}
	}

	/**
	 * All values are read into a map before the no-arg STRINGS[4] call, then written back through
	 * STRINGS[6] and the header retried. The reads must come first, because the write loop uses
	 * only the captured map. A HashMap keeps one entry per name, and write order follows the map,
	 * not the enumeration. Any ReflectionException2 disables further runs through
	 * collectionDisabled.
	 */
	private static void resetProperties(Object message, String propName)
	{
		boolean altFlow = JmsFlags.altFlow;
		if (collectionDisabled) return;

		try
		{
			Enumeration names = (Enumeration) ReflectionHelper.invokeNoArg(message, STRINGS[5]);
			HashMap<String, Object> properties = new HashMap<String, Object>();
			while (names.hasMoreElements())
			{
				String name = (String) names.nextElement();
				Object value = ReflectionHelper.invokeMethodChecked(message, STRINGS[0], ReflectUtil.STRING_PARAM,
						new Object[]{name});
				properties.put(name, value);
				if (altFlow) break;
			}
			ReflectionHelper.invokeNoArg(message, STRINGS[4]);
			for (String name : properties.keySet())
			{
				ReflectionHelper.invokeMethodChecked(message, STRINGS[6], ReflectUtil.STRING_OBJECT_PARAMS,
						new Object[]{name, properties.get(name)});
				if (altFlow) break;
			}

			// The header write is retried only after the properties are restored.
			setHeader(message, STRINGS[2], propName);
		}
		catch (ReflectionException2 ex)
		{
			collectionDisabled = true;

			if (!ex.isLoggingSuppressed())
				LOG.error(STRINGS[1] + propName + STRINGS[3] + ex.getMessage(), ex);
		}
	}

	/**
	 * Invokes the two-String method named by STRINGS[56] and lets ReflectionException2 propagate,
	 * so each caller chooses its own fallback.
	 */
	private static void setHeader(Object message, String propName, String value)
			throws ReflectionException2
	{
		ReflectionHelper.invokeMethodChecked(message, STRINGS[56],
				STRING_PAIR_ARG_TYPES, new Object[]{propName, value});
	}

	public static MessageType getMessageType(Object message)
	{
		if (ReflectionHelper.hasSupertypeNamed(message.getClass(), STRINGS[10]))
		{
			return MessageType.TEXT;
		}

		if (ReflectionHelper.hasSupertypeNamed(message.getClass(), STRINGS[9]))
		{
			return MessageType.TEXT;
		}

		return MessageType.OBJECT;
	}

	/**
	 * Null input and reflection failure both yield null.
	 */
	public static String getCorrelationId(Object message)
	{
		if (message == null)
			return null;
		try
		{
			return (String) ReflectionHelper.invokeNoArgMethod(message, "getJMSCorrelationID");
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isLoggingSuppressed())
				LOG.warn("Cannot read the correlation id of " + message.getClass().getName(), ex);
		}
		return null;
	}

	/**
	 * Boolean.TRUE.equals treats a null or non-Boolean result as false without unboxing, so no
	 * NullPointerException arises here.
	 */
	public static boolean hasProperty(Object message, String name)
	{
		if (message == null)
			return false;
		try
		{
			return Boolean.TRUE.equals(ReflectionHelper.invokeMethodChecked(message, "propertyExists",
					STRING_ARG_TYPES, new Object[]{name}));
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isLoggingSuppressed())
				LOG.warn("Cannot check the property " + name + " of " + message.getClass().getName(), ex);
		}
		return false;
	}

	/**
	 * The existence check makes a missing property return null rather than the empty string
	 * getPropertyOrEmpty would give. A read failure after a positive check still yields "", which
	 * String.valueOf passes through unchanged.
	 */
	public static String getPropertyValue(Object message, String name)
	{
		if (!hasProperty(message, name))
			return null;
		Object value = getPropertyOrEmpty(message, JMSPropertyType.OBJECT, name);
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * The null check comes first because getMessageClass calls getClass on its argument.
	 */
	public static Class<?> getDestinationKey(Object message)
	{
		return message == null ? EXIT_TRACKER_CLASS : getMessageClass(message);
	}

	/**
	 * The message must be non-null; only the fallback key is swapped for JmsRequestContext.class,
	 * and named-supertype matches are returned as they are.
	 */
	public static Class<?> getMessageKey(Object message)
	{
		Class<?> key = getMessageClass(message);
		return key == EXIT_TRACKER_CLASS ? JmsRequestContext.class : key;
	}

	/**
	 * A null message yields prefix followed by "null" through string concatenation, e.g.
	 * describe(null, "msg=") gives "msg=null". Otherwise the correlation id is read reflectively,
	 * so a failing message may also log a warning.
	 */
	public static String describe(Object message, String prefix)
	{
		if (message == null)
			return prefix + null;
		return prefix + message.getClass().getName() + " [type=" + getMessageType(message)
				+ ", correlationId=" + getCorrelationId(message) + "]";
	}

	/**
	 * A null destination with an owner yields an UNKNOWN destination named by the owner's simple
	 * name plus STRINGS[51], used as both names. With no owner the shared DestinationBuilder.EMPTY
	 * is returned and the given builder stays untouched.
	 */
	public static DestinationBuilder buildDestination(Object owner,
		Object jmsDestination, DestinationBuilder builder,
		String destinationHostname, String destinationTypeHint)
	{
		if (jmsDestination == null)
		{
			if (owner != null)
			{
				String queueName = owner.getClass().getSimpleName() + STRINGS[51];
				builder.setDestination(MessageDestinationType.UNKNOWN, queueName, queueName);
				return builder;
			}

			return DestinationBuilder.EMPTY;
		}

		// The destination kind is read from the destination itself when the hostname check passes,
		// otherwise from its class hierarchy.
		boolean queueUseName = false;
		boolean topicUseName = false;
		boolean isQueue = false;
		boolean isTopic = false;
		resolveKind:
		{
			// When the hostname check passes, the two flags come from no-arg calls on the
			// destination. String.valueOf followed by parseBoolean turns a null or non-boolean
			// result into false. Success leaves isQueue and isTopic false, so only the
			// name-reading branches can follow.
			if (JmsTypeUtil.isQueue(destinationHostname))
			{
				try
				{
					queueUseName = Boolean.parseBoolean(
							String.valueOf(ReflectionHelper.invokeNoArgMethod(jmsDestination, STRINGS[44])));
					topicUseName = Boolean.parseBoolean(
							String.valueOf(ReflectionHelper.invokeNoArgMethod(jmsDestination, STRINGS[45])));
					break resolveKind;
				}
				catch (ReflectionException2 ex)
				{
					if (!ex.isLoggingSuppressed())
						LOG.warn(STRINGS[50] + jmsDestination.getClass().getName(), ex);
					// With altFlow false a failed read keeps whatever flags were set before it;
					// with altFlow true the class-hierarchy checks run as a second attempt.
					if (!JmsFlags.altFlow)
						break resolveKind;
				}
			}

			try
			{
				topicUseName = isTopicNameClass(jmsDestination);
				queueUseName = isQueueNameClass(jmsDestination);
				isQueue = isQueueClass(jmsDestination);
				isTopic = isTopicClass(jmsDestination);

				// When the destination matches both name classes and the hint equals STRINGS[43],
				// the queue flag is cleared so the topic branch wins; the hint must be non-null in
				// that case because equals is called on it.
				if (topicUseName && queueUseName && destinationTypeHint.equals(STRINGS[43]))
				{
					queueUseName = false;
				}
			}
			catch (ClassNotFoundException e)
			{
				// Flags assigned before the missing class stay set, so classification may still
				// succeed partly.
				LOG.warn(STRINGS[47], e);
			}
		}

		if (LOG.isDebugEnabled())
			LOG.debug(STRINGS[42] + destinationHostname + STRINGS[46] + queueUseName + STRINGS[49] + topicUseName + "");

		// Precedence is class match for queue, then topic, then the two name flags; class matches
		// use the fixed names STRINGS[41] and STRINGS[48] instead of reading a name from the
		// destination.
		if (isQueue)
		{
			return createDestination(owner, builder,
					STRINGS[41],
					MessageDestinationType.QUEUE, destinationHostname);
		}
		else if (isTopic)
		{
			return createDestination(owner, builder,
					STRINGS[48],
					MessageDestinationType.TOPIC, destinationHostname);
		}
		else if (queueUseName)
		{
			return buildQueueDestination(owner, jmsDestination, builder, destinationHostname);
		}
		else if (topicUseName)
		{
			return buildTopicDestination(owner, jmsDestination, builder, destinationHostname);
		}

		return DestinationBuilder.EMPTY;
	}

	/**
	 * The named type is loaded with initialization through the destination's own class loader, so
	 * it resolves in the application's loader rather than the agent's; a missing type raises
	 * ClassNotFoundException to buildDestination.
	 */
	private static boolean isTopicNameClass(Object jmsDestination)
			throws ClassNotFoundException
	{
		return Class.forName(STRINGS[52], true, jmsDestination.getClass()
						.getClassLoader()).isAssignableFrom(jmsDestination.getClass());
	}

	private static boolean isQueueNameClass(Object jmsDestination)
			throws ClassNotFoundException
	{
		return Class.forName(STRINGS[8], true, jmsDestination.getClass()
						.getClassLoader()).isAssignableFrom(jmsDestination.getClass());
	}

	private static boolean isTopicClass(Object jmsDestination)
			throws ClassNotFoundException
	{
		return Class.forName(STRINGS[30], true, jmsDestination.getClass()
						.getClassLoader()).isAssignableFrom(jmsDestination.getClass());
	}

	private static boolean isQueueClass(Object jmsDestination)
			throws ClassNotFoundException
	{
		return Class.forName(STRINGS[53], true, jmsDestination.getClass()
						.getClassLoader()).isAssignableFrom(jmsDestination.getClass());
	}

	/**
	 * A failed name read leaves topicName empty, and a destination is still built with that name.
	 */
	private static DestinationBuilder buildTopicDestination(Object owner,
		Object jmsDestination,
		DestinationBuilder builder,
		String destinationHostname)
	{
		String topicName = "";
		try
		{
			topicName = (String) ReflectionHelper.invokeNoArgMethod(jmsDestination, STRINGS[34]);
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isLoggingSuppressed())
				LOG.warn(STRINGS[33] + ex.getMessage(), ex);
		}

		return createDestination(owner, builder, topicName,
				MessageDestinationType.TOPIC, destinationHostname);

	}

	/**
	 * Mirrors buildTopicDestination, but logs failures at error level and reads the name through
	 * STRINGS[37].
	 */
	private static DestinationBuilder buildQueueDestination(Object owner,
		Object jmsDestination,
		DestinationBuilder kvBuilder,
		String destinationHostname)
	{
		String queueName = "";
		try
		{
			queueName = (String) ReflectionHelper.invokeNoArgMethod(jmsDestination, STRINGS[37]);
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isLoggingSuppressed())
				LOG.error(STRINGS[38] + ex.getMessage(), ex);
		}

		return createDestination(owner, kvBuilder, queueName, MessageDestinationType.QUEUE, destinationHostname);
	}

	/**
	 * When the hostname check passes, only the text after the last occurrence of the separator
	 * literal is kept. With an owner, the unique name is the owner's simple name, the separator
	 * and the name, e.g. owner class Sender and name Orders join Sender with Orders. Without an
	 * owner the plain name serves as both.
	 */
	private static DestinationBuilder createDestination(Object owner,
		DestinationBuilder kvBuilder,
		String queueNames,
		MessageDestinationType type,
		String destinationHostname)
	{
		if (JmsTypeUtil.isQueue(destinationHostname))
		{
			int lastIndex = queueNames.lastIndexOf("");
			queueNames = queueNames.substring(lastIndex + 1, queueNames.length());
		}

		String queueUniqueName = null;
		if (owner != null)
		{
			queueUniqueName = owner.getClass().getSimpleName() + "" + queueNames;
			if (LOG.isDebugEnabled())
			{
				LOG.debug(STRINGS[7] + queueNames);
			}
		}

		if (queueUniqueName != null)
			return kvBuilder.setDestination(type, queueUniqueName, queueNames);
		else
			return kvBuilder.setDestination(type, queueNames, queueNames);
	}

	/**
	 * Only a one-character input is XORed; any other length is returned unchanged as its char
	 * array.
	 */
	private static char[] encodeChars(String string)
	{
		char[] chars = string.toCharArray();
		int n = chars.length;
		if (n == 1)
			chars[0] = (char) (chars[0] ^ 'S');
		return chars;
	}

	/**
	 * XORs each char in place with a key chosen by index modulo 5, e.g. index 7 gives 7 % 5 = 2
	 * and uses the third key. The passed array is mutated and the result is interned.
	 */
	private static String decodeChars(char[] chars)
	{
		char[] ret = chars;
		int m = 0;
		for (int n = ret.length; m < n; m++)
		{
			switch (m % 5)
			{
			case 0:
				ret[m] = (char) (ret[m] ^ '1');
				break;
			case 1:
				ret[m] = (char) (ret[m] ^ 'C');
				break;
			case 2:
				ret[m] = (char) (ret[m] ^ 'g');
				break;
			case 3:
				ret[m] = (char) (ret[m] ^ '7');
				break;
			default:
				ret[m] = (char) (ret[m] ^ 'S');
			}
		}
		return new String(ret).intern();
	}

}
