/*
 * Runs at the end of an intercepted Cassandra call and attaches a correlation header to the object
 * the call returned, instead of recording the call in a snapshot. captureState builds the header
 * from the current transaction context, then picks a handling by the returned object's exact class
 * name. For the first class the header goes to a method of that object; for the second class it is
 * turned into a value object by a static method of another class and appended to the object's
 * array. Both paths use reflection, a per-thread byte buffer that is reused across calls, and
 * per-thread argument arrays. The exit-call tracking hooks return null or false, so only this
 * end-of-call path does any work.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class CassandraExitCallInterceptor extends ExitCallInterceptor
{
	private static final int interceptorId;
	private static final String interceptorName;
	private static final String description;
	private static final Logger logger;

	private static final String cassandraClassName;
	private static final String otherClassName;
	/**
	 * Parameter types (byte array, int, int) shared by both reflective calls that take the encoded
	 * buffer; callers fill index 0 with the bytes and index 2 with the used length.
	 */
	private static final Class<?>[] wrapperParamTypes;

	private static final String clientClassName;
	private static final String valueClassName;
	private static final Class<?>[] listParamTypes;
	
	// match modes
	private static final int MODE_MATCH_FIRST = 0;
	/**
	 * Each mode is one result of shouldTrackObject, which captureState switches on.
	 */
	private static final int MODE_MATCH_SECOND = 1;
	private static final int MODE_UNMATCHED = 2;

	/**
	 * Lookup names and log messages addressed by position; the order of the assignments in the
	 * static initializer fixes each index, so inserting one shifts every later index used in this
	 * class.
	 */
	private static final String[] strings;

	static
	{
		// all strings are decoded and interned
		String[] decoded = new String[23];
		
		// Running index into decoded, advanced once per assignment from 0 up to 22.
		int i = 0;

		description = decodeString(decodeCharArray(""));

		cassandraClassName = decodeString(decodeCharArray(""));
		clientClassName = decodeString(decodeCharArray(""));
		interceptorName = decodeString(decodeCharArray(""));
		otherClassName = decodeString(decodeCharArray(""));
		valueClassName = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));
		decoded[i++] = decodeString(decodeCharArray(""));

		strings = decoded;

		// The id is the ordinal of a registry enum constant, so reordering that enum changes the
		// id.
		interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingOutgoingCorrelationInterceptor.ordinal();
		logger = Logger.getLogger(decodeString(decodeCharArray("")));
		// One array serves both the instance method on the returned object and the static method
		// on the client class, since both take the same argument shape.
		wrapperParamTypes = new Class[] { byte[].class, int.class, int.class };
		listParamTypes = new Class[] { List.class };
	}

	// thread local storage objects
	private static final ThreadLocal<ByteArrayHolder> bufferHolder = new ByteArrayHolderFactory();
	/**
	 * Per-thread argument arrays keep concurrent calls from overwriting each other's slots; each
	 * use writes its slots just before invoking.
	 */
	private static ThreadLocal<Object[]> listArgsHolder = new ArgsArrayFactory();
	private static ThreadLocal<Object[]> reflectArgsHolder = new ReflectArgsArrayFactory();
	
	@Override
	protected void captureState(Object invokedObj, String invokedMethodName, String invokedMethodSignature, Object[] args,
			Throwable t, Object obj, TransactionContext2 context, int nestLevel)
	{
		// A null header means the context has nothing to correlate, so the returned object is left
		// untouched.
		String corrHeader = resolveExitCallName(context, invokedObj);
		if (corrHeader == null)
		{
			logger.debug(strings[21]);
			return;
		}
		
		int matchMode = shouldTrackObject(obj);
		switch (matchMode)
		{
			case MODE_MATCH_FIRST:
			{
				setStringOnTarget(obj, corrHeader);
				break;
			}
			case MODE_MATCH_SECOND:
			{
				// The returned object is passed as both the target and the caller.
				appendToArrayField(obj, obj, corrHeader);
				break;
			}
			case MODE_UNMATCHED:
			default:
			{
				if (logger.isTraceEnabled())
				{
					logger.trace(strings[22] + obj.getClass().getName());
				}
			}
		}
	}

	// determines how the returned object is handled based on its class name
	// 
	// MODE_MATCH_FIRST - the class name equals the first tracked name, the header is passed to a method of the object
	// MODE_MATCH_SECOND - the class name equals the second tracked name, the header is appended to an array of the object
	// MODE_UNMATCHED - the object is not tracked
	private int shouldTrackObject(Object obj)
	{
		int value = MODE_UNMATCHED;

		Class<?> parentClass = obj.getClass();
		final String className = parentClass.getName();

		if (className.equals(cassandraClassName))
		{
			value = MODE_MATCH_FIRST;
			// Returning here means a match on the first name is never replaced by the second
			// check.
			if (value == 0) return value;
		}
		if (className.equals(otherClassName))
		{
			value = MODE_MATCH_SECOND;
		}
		
		return value;
	}
	
	/**
	 * Returns null at the first missing piece, checked in this order: context, business
	 * transaction context, its enabled flag, exit call context, exit name. Otherwise it returns
	 * the header built by CorrelationHeaderBuilder.
	 */
	private String resolveExitCallName(TransactionContext2 context, Object invokedObj)
	{
		String qualifiedExitName = null;

		boolean isDebugLoggable = logger.isDebugEnabled();
		if (context == null)
		{
			if (isDebugLoggable) logger.debug(strings[15]);
			return qualifiedExitName;
		}

		BusinessTransactionContext btc = context.getBusinessTransactionContext();
		if (btc == null)
		{
			if (isDebugLoggable) logger.debug(strings[17]);
			return qualifiedExitName;
		}

		if (!btc.isEnabled())
		{
			if (isDebugLoggable) logger.debug(strings[16] + btc.getName() + strings[12] + btc.getId());
			return qualifiedExitName;
		}

		ExitCallContext ecc = context.getExitCallContext();
		if (ecc == null)
		{
			if (isDebugLoggable) logger.debug(strings[14] + context);
			return qualifiedExitName;
		}
		
		final String bciExitName = ecc.getExitName();
		if (bciExitName == null)
		{
			if (isDebugLoggable) logger.debug(strings[13] + context);
			return qualifiedExitName;
		}

		if (isDebugLoggable) logger.debug(strings[10] + ecc + strings[11] + bciExitName);

		qualifiedExitName = CorrelationHeaderBuilder.createHeaderFromContext(context, ecc);
		// For a proxy invoked object, an extra suffix from the strings table is appended to the
		// header.
		if (TransactionMonitorBase.isProxyObject(invokedObj))
		{
			qualifiedExitName = qualifiedExitName + strings[9];
		}
		
		return qualifiedExitName;
	}

	/**
	 * Nothing is added to snapshot exit calls, because this interceptor only changes the returned
	 * object.
	 */
	@Override
	protected void addCallDetails(ExitCallContext ecc, Object caller,
			String calledMethod, String calledSignature, Object[] args,
			Throwable t, Object retval, SnapshotExitCall sec) 
	{
		// intentionally empty
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public int getInterceptorId()
	{
		return interceptorId;
	}

	@Override
	public String getName()
	{
		return interceptorName;
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.CASSANDRA;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin()
	{
		return true;
	}

	/**
	 * The returned object must reach captureState, since that is where the header is attached.
	 */
	@Override
	public boolean shouldPassReturnValueToOnMethodEnd()
	{
		return true;
	}

	/**
	 * No exit call is started here; the context's existing exit call context is read later in
	 * resolveExitCallName.
	 */
	@Override
	protected ExitCallContext startExitCall(InterceptionContext invocationContext, ExitCallInterceptor interceptor,
			Object invokedObj, String invokedMethodName, String invokedMethodSignature, Object[] args, int nestLevel)
	{
		return null;
	}

	protected boolean shouldTrackExitCall()
	{
		return false;
	}

	@Override
	protected boolean isCallTracked(ExitCallContext ecc)
	{
		return false;
	}

	@Override
	protected ExitCallHandler createExitCallHandler(Object invokedObj, String invokedMethodName,
			String invokedMethodSignature, Object[] args, Throwable t, Object obj, TransactionContext state,
			ExitCallContext ecc)
	{
		return null;
	}

	@Override
	protected boolean requiresSnapshot()
	{
		return false;
	}

	@Override
	protected boolean shouldCaptureAtLevel(int nestLevel)
	{
		return false;
	}

	/**
	 * With shouldCaptureAtLevel false, capture happens only after the call returns and the
	 * returned object exists.
	 */
	@Override
	protected boolean shouldCaptureOnEnd(int nestLevel)
	{
		return true;
	}

	// passes the encoded correlation header to a method of the target object
	private void setStringOnTarget(Object destObj, String corrHeader)
	{
		try
		{
			// encode the string value
			Object[] invokerArgs = reflectArgsHolder.get();
			ByteArrayHolder bah = encodeString(corrHeader);
			invokerArgs[0] = bah.bytes;
			// Index 1 of the reused array is not written here, so it keeps whatever value it
			// already holds for this thread.
			invokerArgs[2] = bah.length;

			ReflectionHelper.invokeMethodChecked(destObj, strings[8], wrapperParamTypes, invokerArgs);
		}
		catch (UnsupportedEncodingException uee)
		{
			logger.debug(strings[6], uee);
		}
		catch (ReflectionException2 re2)
		{
			// Each failure is logged only if it has not already been reported, which keeps
			// repeated failures from flooding the log.
			if (!re2.isReported())
			{
				logger.error(strings[7] + re2);
				logger.debug(strings[1], re2);
			}
		}
	}

	/**
	 * appends an object created from the encoded correlation header to an array field of the target object
	 * 
	 * The resulting array is passed back to the target object as a list.
	 */
	private void appendToArrayField(Object invokedObj, Object callerObj, String corrHeader)
	{
		try
		{
			// first get Class descriptors for all relevant classes
			ClassLoader cl = invokedObj.getClass().getClassLoader();
			// Classes are resolved through the returned object's own class loader, without running
			// their static initializers, so the agent needs no compile-time link to them.
			Class<?> clientClass = Class.forName(clientClassName, false, cl);
			Class<?> valClass = Class.forName(valueClassName, false, cl);

			// invoke a static method on clientClass with the encoded buffer
			Object valueObject = invokeStaticWithBuffer(clientClass, encodeString(corrHeader));
			// A null value means the static call failed and was already logged, so the target is
			// left unchanged.
			if (valueObject == null) return;

			// read the array field from the target

			Object[] origArray = (Object[]) (Object[]) ReflectionHelper.getFieldValue(invokedObj, strings[5]);
			if (origArray == null)
			{
				logger.debug(strings[4]);
				return;
			}

			// copy the array, append the object, and create a proper collection for the resulting array

			Object[] newArray = (Object[]) (Object[]) Array.newInstance(valClass, origArray.length + 1);
			System.arraycopy(origArray, 0, newArray, 0, origArray.length);
			newArray[origArray.length] = valueObject;
			// Arrays.asList returns a fixed-size list backed by newArray, with no further copy.
			List<Object> newList = Arrays.asList(newArray);

			// set the value back onto the target
			Object[] invokerArgs = listArgsHolder.get();
			invokerArgs[0] = newList;
			ReflectionHelper.invokeMethodOfQuiet(invokedObj.getClass(), invokedObj, strings[2], listParamTypes, invokerArgs);
			// Clearing the slot stops the thread-local array from keeping the list reachable after
			// the call.
			invokerArgs[0] = null;
			logger.debug(strings[3]);
			
		}
		catch (ClassNotFoundException cnfe)
		{
			logger.debug(strings[0], cnfe);
		}
		catch (UnsupportedEncodingException uee)
		{
			logger.debug(strings[6], uee);
		}
		catch (ReflectionException2 re2)
		{
			if (!re2.isReported())
			{
				logger.error(strings[7] + re2);
				logger.debug(strings[1], re2);
			}
		}
	}
	

	// this works in conjunction with the ByteArrayHolder class.
	// the same thread local byte[] is reused for storing the string value
	// instead of creating a new byte[] object on each invocation
	private ByteArrayHolder encodeString(String corrHeader) throws UnsupportedEncodingException
	{
		// converts the string to the byte encoded format

		byte[] rawBytes = corrHeader.getBytes(strings[18]);
		// For example, a header that encodes to 30 bytes needs 30 + 4 + 4 + 2 = 40 bytes.
		int totalSize = 8 + rawBytes.length + 2; // the bytes themselves + 8 bytes for the two ints + 2 bytes for the short
		ByteArrayHolder bah = bufferHolder.get();
		
		// When the holder's recorded length is smaller than needed, a new holder sized totalSize +
		// 20 replaces it for this thread. The returned holder is shared per thread, so its bytes
		// are only valid until the next call on that thread.
		if (bah.length < totalSize)
		{
			// allocate extra space for the ByteArrayHolder object, if needed
			bah = new ByteArrayHolder(totalSize + 20);
			bufferHolder.set(bah);
		}
		
		// Zeroing clears any bytes left past the new end by an earlier, longer header.
		Arrays.fill(bah.bytes, (byte)0);
		bah.length = totalSize;
		
		// ByteBuffer defaults to big-endian. The layout is the raw bytes, then their length as an
		// int, then a fixed int constant, then a zero short.
		ByteBuffer bb = ByteBuffer.wrap(bah.bytes);
		bb.put(rawBytes);
		bb.putInt(rawBytes.length);
		bb.putInt(0xbeefface);
		bb.putShort((short)0);
		
		return bah;
	}
	
	// invokes a static method of the given class with the encoded buffer as a parameter
	private Object invokeStaticWithBuffer(Class<?> clientClass, ByteArrayHolder bah)
	{
		try
		{
			Object[] invokerArgs = reflectArgsHolder.get();
			Object valueObject; 
			invokerArgs[0] = bah.bytes;
			invokerArgs[2] = bah.length;
			
			// The class object is passed as both the lookup class and the target, so the named
			// method is called as a static method.
			valueObject = ReflectionHelper.invokeMethodOfQuiet(clientClass, clientClass, strings[19], wrapperParamTypes, invokerArgs);
			return valueObject;
		}
		catch (ReflectionException2 re2)
		{
			if (!re2.isReported())
			{
				logger.error(strings[7] + re2);
				logger.debug(strings[1], re2);
			}
		}
		catch (Exception ex)
		{
			// Any other failure is logged at error level and falls through to return null.
			logger.error(strings[20], ex);
		}
		return null;
	}

	private static char[] decodeCharArray(String str)
	{
		// Only a single-character input is changed, by XOR with 0x3b; longer or empty inputs pass
		// through as they are.
		char[] arr = str.toCharArray();
		if (arr.length == 1) {
			arr[0] = (char)(arr[0] ^ 0x3b);
		}
		return arr;
	}
	
	private static String decodeString(char[] str)
	{
		int s = str.length;
		for(int i=0; i<s; i++)
		{
			// Each character is XORed with a key that repeats every five positions, and the result
			// is interned so equal strings share one instance.
			str[i] = (char)(str[i] ^ (i % 5 == 0 ? 0x51 : i % 5 == 1 ? 0x46 : i % 5 == 2 ? 0x7a : i % 5 == 3 ? 0x75 : 0x3b));
		}
		return new String(str).intern();
	}
}
