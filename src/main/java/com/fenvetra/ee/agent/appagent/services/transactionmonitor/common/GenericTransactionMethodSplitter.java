package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.NamedNodeMap;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * An entry point monitor that supports splitting transaction based on method's
 * argument or return value. This monitor needs Split Rules (SplitRules) in order to
 * impact the Transaction Monitor only when the transaction specifies to do so.
 * Without SplitRules, this monitor is a no-op.
 * </p>
 * 
 * <p>
 * SplitRules are found inside a DOM element that contains metadata of the
 * interception context.
 * </p>
 */
public class GenericTransactionMethodSplitter extends AbstractEntryPointMonitor {
	// Cached per-thread rules.
	private static final ThreadLocal<Map<InterceptionContext, Set<MethodChecker>>> perThreadRules = new ThreadLocal<Map<InterceptionContext, Set<MethodChecker>>>();

	@Override
	protected boolean isBeginEnabled() {
		return true;
	}

	@Override
	protected boolean isEntryEnabled() {
		return true;
	}

	@Override
	protected boolean isEndEnabled() {
		return true;
	}

	@Override
	protected String matchEntryPoint(Object caller, String className, String methodName, Object[] args, Object returnValue, int interceptorId, TransactionEntryPointType type, IMatchPointRule rule,
			String interceptorDataTransactionName, boolean truncated, TransactionContext3 context) {
		try {
			MethodTransactionSplitConfig methodSplitConfig;
			// No-op if rule is not valid. Only servlet and ASP.NET rules are supported.
			if ((type == TransactionEntryPointType.SERVLET) || (type == TransactionEntryPointType.ASP_DOTNET)) {
				methodSplitConfig = ((ServletMatchRule) rule).getMethodSplitConfig();
				if (methodSplitConfig == null) {
					return null;
				}
			} else {
				return null;
			}

			// Rules are only applied to the appropriate method as specified by
			// the arguments.
			if (!methodSplitConfig.getMethodName().startsWith(methodName)) {
				return null;
			}

			InterceptorBinding[] contexts = TransactionMonitorService.getTransactionMonitor().getBciEngineService()
					.getInterceptionContextRegistry().getForInterceptorId(interceptorId).getBindings();
			int numContexts = contexts.length;

			// Check the split rules of each handler bound to this interceptorId.
			for (int i = 0; i < numContexts; i++) {
				InterceptorHandler handler = contexts[i].getHandler();
				if (handler instanceof com.fenvetra.ee.agent.appagent.services.bciengine.InterceptionContext
						&& matchesSplitRules((com.fenvetra.ee.agent.appagent.services.bciengine.InterceptionContext) handler, args)) {
					// No split rule matched the arguments.
					return null;
				}
			}

			StringBuilder transactionBuilder = new StringBuilder();
			transactionBuilder.append(interceptorDataTransactionName);

			boolean isExtractReturn = methodSplitConfig.isReturnType();
			if (truncated) {
				if (!isExtractReturn) {
					// Check argument index and replace transaction point name
					// with the value from the argument index.
					int argumentIndex = methodSplitConfig.getArgumentIndex();

					if (methodSplitConfig.getArgumentLength() != args.length) {
						return null;
					}

					// Verify that the length of args is consistent with the argument index size when
					// the rule was created.
					if (args.length < argumentIndex) {
						return null;
					}
					Object myArg = args[argumentIndex];
					if (null != myArg) {
						transactionBuilder.append(getRecursiveValue(myArg, methodSplitConfig.getRecursiveGetter()));
					} else {
						// No BT if argument value for rule is null!
						return null;
					}
				}
			} else if (isExtractReturn) {
				// Split by the return value of the method. For a single String argument the
				// argument has to match the parameter named in the configured method.
				if (args.length == 1 && args[0] instanceof String) {
					String passedString = (String) args[0];
					String methodString = methodSplitConfig.getMethodName();
					String unquoted = extractParameterName(methodString);
					if (unquoted == null) {
						logger.debug(strings[15] + methodString);
						return null;
					}
					if (!unquoted.equals(passedString)) {
						logger.debug(strings[21] + unquoted + strings[18] + passedString);
						return null;
					} else {
						logger.debug(strings[22] + unquoted + strings[16] + passedString);
					}
				}
				// Append the value obtained from the return value through the configured getters.
				if (returnValue != null) {
					transactionBuilder.append(getRecursiveValue(returnValue, methodSplitConfig.getRecursiveGetter()));
				}
			}

			if (!interceptorDataTransactionName.equals(transactionBuilder.toString())) {
				logger.debug(strings[20] + interceptorDataTransactionName + strings[19] + transactionBuilder.toString());
				return transactionBuilder.toString();
			} else {
				// return with no change.
				return null;
			}

		} catch (Exception e) {
			logger.error(strings[17] + MethodExecutionEnvironment.toString(caller, className, methodName, args, null, returnValue), e);
			return null;
		}
	}

	/**
	 * Returns false if any of the split rules of the given context matches the
	 * arguments, true otherwise.
	 */
	private boolean matchesSplitRules(com.fenvetra.ee.agent.appagent.services.bciengine.InterceptionContext context, Object[] args) {

		// Populate this thread's local rules if it has not already been done.

		String splitTag = strings[12];
		String argIndexAttr = strings[7];
		String methodNameAttr = strings[13];
		String methodValueAttr = strings[4];

		Map<InterceptionContext, Set<MethodChecker>> threadRules = perThreadRules.get();
		if (threadRules == null) {
			threadRules = new HashMap<InterceptionContext, Set<MethodChecker>>();
			perThreadRules.set(threadRules);
		}

		Set<MethodChecker> rules = threadRules.get(context);

		// Handle local rules to this thread.
		if (rules == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[6] + context + strings[8] + Thread.currentThread().getName() + strings[11]);
			}
			rules = new HashSet<MethodChecker>();

			// We've not seen these rules for this thread. Let's parse the DOM and grab the rules.
			threadRules.put(context, rules);

			if (args != null && args.length > 0) {
				Element elem = context.getMetadataElement();

				if (elem != null) {
					// Grab the split elements.
					synchronized (elem) {
						NodeList listOfElems = elem.getElementsByTagName(splitTag);
						if (listOfElems != null) {
							int totalElems = listOfElems.getLength();
							for (int s = 0; s < totalElems; s++) {
								Node splitElem = listOfElems.item(s);
								NamedNodeMap splitAttrs = splitElem.getAttributes();
								if (splitAttrs != null) {
									Node splitArg = splitAttrs.getNamedItem(argIndexAttr);
									if (splitArg != null) {
										Node methodName = splitAttrs.getNamedItem(methodNameAttr);
										if (methodName != null) {
											Node methodValue = splitAttrs.getNamedItem(methodValueAttr);
											if (methodValue != null) {
												int indexedArg = Integer.parseInt(splitArg.getNodeValue());
												if (indexedArg < args.length) {
													MethodChecker methodChecker = new MethodChecker(indexedArg, methodName.getNodeValue(),
															methodValue.getNodeValue());
													rules.add(methodChecker);
													if (logger.isDebugEnabled()) {
														logger.debug(strings[10] + methodChecker);
													}
												}
											} else {
												logger.debug(strings[2]);
												continue;
											}
										} else {
											logger.debug(strings[5]);
											continue;
										}
									} else {
										logger.debug(strings[14]);
										continue;
									}
								} else {
									logger.error(strings[3]);
									continue;
								}
							}
						}
					}
				} else {
					logger.debug(strings[9]);
				}
			}
		}

		for (MethodChecker methodChecker : rules) {
			// If any of the rules are matched, we return false.
			if (methodChecker.matches(args)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Do a bit of quoted parameter name stripping.
	 */
	private String extractParameterName(String originalName) {
		int start = originalName.indexOf('(');
		int end = originalName.indexOf(')');
		if (start < 1 || end < 2) {
			return null;
		}

		int min = originalName.indexOf('(');
		int max = originalName.indexOf(')');
		String unquoted = originalName.substring(min + 1, max);
		if (unquoted.startsWith("") && unquoted.endsWith("")) {
			return unquoted.substring(1, unquoted.length() - 1);
		}
		return null;
	}

	/**
	 * Appends the values returned by each of the given getters called on the source object.
	 * Without getters, the source object's own toString() is returned.
	 * 
	 * @throws com.fenvetra.ee.agent.util.reflect.ReflectionException2
	 */
	private String getRecursiveValue(Object srcObj, String[] getMethods) throws ReflectionException2 {
		if (null == getMethods) {
			// So if null, just return the toString.
			return "" + srcObj.toString();
		}
		StringBuffer accumulator = new StringBuffer();
		for (String methodName : getMethods) {
			Object bufferObject = ReflectionHelper.invokeGetter(srcObj, methodName);
			if (null != bufferObject) {
				accumulator.append("").append(bufferObject.toString());
			}
			if (logger.isDebugEnabled()) {
				logger.debug(strings[1] + methodName + strings[0] + accumulator.toString());
			}
		}
		return accumulator.toString();
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	private static final int interceptorId = FastInterceptorClassRegistry.Id.GenericTransactionMethodSplitter.ordinal();

	private static final Logger logger = Logger.getLogger(decodeChars(toChars("")));

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	private static final String name = decodeChars(toChars(""));

	private static final String description = decodeChars(toChars(""));

	/**
	 * Exposes the logger to classes in this package.
	 */
	static Logger getLogger() {
		return logger;
	}

	private static final String noStrings[] = {};

	private static final String strings[] = { decodeChars(toChars("")), decodeChars(toChars("")),
			decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
			decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
			decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
			decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
			decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
			decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
			decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars("")),
	};

	private static char[] toChars(String rhs) {
		char[] chars = rhs.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 62;
		}
		return chars;
	}

	private static String decodeChars(char[] chars) {
		for (int i = 0, length = chars.length; i < length; i++) {
			chars[i] ^= (i % 5) == 0 ? 85 : (i % 5) == 1 ? 96 : (i % 5) == 2 ? 39 : (i % 5) == 3 ? 69 : 62;
		}
		return new String(chars).intern();
	}
}
