/*
 * Inspects the first argument of an intercepted web-service entry call and, when it is an instance
 * of the class named by targetClassName, reads a List from it by reflection and walks its entries.
 * For each entry whose evaluated string equals STRINGS[6], it pulls a string from the entry's
 * attribute object and records it through the transaction monitor's value recorder. The handler
 * returned by createHandler is one static SegmentConfig shared by every instance of this
 * interceptor. Reflection failures are caught: an unexpected ReflectionException2 is logged at
 * error, and a ClassNotFoundException only at debug.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CXFServiceInterceptor extends AbstractWebServiceEntryPoint {

	/**
	 * Taken from the enum ordinal in FastInterceptorClassRegistry.Id, so it shifts if constants
	 * are added before CXFServiceInterceptor in that enum.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.CXFServiceInterceptor.ordinal();
	private static final Logger LOG = Logger.getLogger(decode(toChars("")));
	private static final String name = decode(toChars(""));
	private static final String targetClassName = decode(toChars(""));
	private static final String description = decode(toChars(""));
	private static final String[] STRINGS;

	static {
		// Eleven strings are decoded once at class load; indices 0, 3, 7 and 10 serve as method
		// names for reflection, and index 6 is the value an entry must match.
		String[] tmp = new String[11];
		tmp[0] = decode(toChars(""));
		tmp[1] = decode(toChars(""));
		tmp[2] = decode(toChars(""));
		tmp[3] = decode(toChars(""));
		tmp[4] = decode(toChars(""));
		tmp[5] = decode(toChars(""));
		tmp[6] = decode(toChars(""));
		tmp[7] = decode(toChars(""));
		tmp[8] = decode(toChars(""));
		tmp[9] = decode(toChars(""));
		tmp[10] = decode(toChars(""));
		STRINGS = tmp;
 	}

	/**
	 * Static, so every instance hands out this same handler from createHandler.
	 */
	private static SegmentConfig sharedState = new SegmentConfig();
	
	public CXFServiceInterceptor() {}
	
	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	protected InterceptorFactory createHandler() {
		return sharedState;
	}

	@Override
	protected void beforeWebServiceCall(InterceptionContext interceptionContext,
										Object axis1,
										String className,
										String methodName, 
										Object[] methodArgs) {
		
			// Read once so the whole loop sees one value even if SegmentConfig.flowState changes
			// meanwhile.
			int flowState = SegmentConfig.flowState;
			// Precondition: methodArgs has at least one element; a null first argument means
			// nothing is recorded.
			if (methodArgs[0] != null) {
				try {
					if (ReflectionHelper.isInstanceOfName(CXFServiceInterceptor.targetClassName, methodArgs[0])) {
						Object cxfMessage = methodArgs[0];
						Object o = ReflectionHelper.invokeNoArgMethod(cxfMessage, STRINGS[0]);
						if (o != null) {
							// The cast is not guarded, so a non-List result throws a
							// ClassCastException, which neither catch clause below handles.
							List l = (List) o;
							if (LOG.isDebugEnabled()) {
								LOG.debug(STRINGS[2] + l.size() + "");
						 	}
							for (int j = 0; j < l.size(); j++) {
								Object entry = l.get(j);
								// A null entry is skipped only while flowState is zero; with a
								// nonzero flowState it is passed on to reflection.
								if (entry != null || flowState != 0) {
									Object evalI = ReflectionHelper.invokeNoArgMethod(entry, STRINGS[10]);
									// getValueString turns a null result or an expected reflection
									// failure into "", which the isNotEmpty test below filters
									// out.
									String evalString = WebServiceReflector.getValueString(evalI);
									if (LOG.isDebugEnabled()) {
										LOG.debug(STRINGS[4] + evalString);						 		
									}
									if (StringUtils.isNotEmpty(evalString) && evalString.equals(STRINGS[6])) {
										Object attributeObj = ReflectionHelper.invokeNoArg(entry, STRINGS[3]);
										if (LOG.isDebugEnabled()) {
											LOG.debug(STRINGS[1] + attributeObj.getClass().getName() + "");							
										}
										String value = (String)ReflectionHelper.invokeNoArg(attributeObj, STRINGS[7]);
										// Null or empty values are not recorded, so an attribute
										// with no text leaves the recorder untouched.
										if (StringUtils.isNotEmpty(value)) {
											TransactionMonitorService.getTransactionMonitor().getValueRecorder().record(value);
											if (LOG.isDebugEnabled()) {
												LOG.debug(STRINGS[8] + value);
											}
										}
										
									}
								}
								// With a nonzero flowState, only the first entry of the list is
								// examined.
								if (flowState != 0) {
									break;
								}
							}
						}
					}
				} 
				catch (ReflectionException2 e) {
					// Expected reflection failures stay silent; only unexpected ones reach the
					// error log.
					if (!e.isExpected()) {
						LOG.error(STRINGS[5], e);
					}
				} catch (ClassNotFoundException e) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(STRINGS[9], e);
					}
				}
   			}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Copies the text into a new array; a one-character input first has that character XORed with
	 * 0x58, and decode then applies its own key on top.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		// short strings get an extra mask on the first character
		if (chars.length == 1) {
			chars[0] ^= 0x58;
		}
		return chars;
	}

	/**
	 * XORs each character with a key picked by its index mod 5, e.g. index 7 gives 7 % 5 = 2 and
	 * key 54, then interns the result so equal strings share one instance.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 49;
					break;
				case 1:
					key = 67;
					break;
				case 2:
					key = 54;
					break;
				case 3:
					key = 29;
					break;
				default:
					key = 88;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
