/*
 * Wires HTTP transaction monitoring into the instrumentation engine and forwards backend
 * definitions. start stores the context, builds the interceptor settings and instrumentation
 * session, adds the interceptor bindings, then applies the settings. applyTransactionDefinitions
 * binds HTTP identity options onto backend definitions and hands them to the ServiceLocator. The
 * match strings are static constants decoded at class load through encodeString then decodeString.
 * HttpInterceptorBase.retryCount, read into a local in two methods, decides whether their loops
 * stop after the first pass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.SynapseCorrelationInterceptor;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class HttpTransactionMonitorService extends AbstractConfigHandler
{

  /**
   * Static initialisers run top to bottom, so the logger and these constants are built before
   * decodedStrings is allocated and filled by the static block.
   */
  private static final Logger logger = Logger.getLogger(decodeString(encodeString("")));

  /**
   * Each of these values gets its own HttpSessionInterceptor binding in registerInterceptors,
   * unless the retry counter cuts that loop short.
   */
  public static final String[] pathValues = {
      decodeString(encodeString("")),
      decodeString(encodeString("")),
      decodeString(encodeString("")),
      decodeString(encodeString(""))};
  public static final String requestKey = decodeString(encodeString(""));
  public static final String paramKey = decodeString(encodeString(""));
  public static final String headerName = decodeString(encodeString(""));
  public static final String headerValue = decodeString(encodeString(""));
  public static final String servletClassName = decodeString(encodeString(""));
  private static final String servletKey = decodeString(encodeString(""));
  public static final String pathKey = decodeString(encodeString(""));
  public static final String urlKey = decodeString(encodeString(""));
  public static final String urlValue = decodeString(encodeString(""));
  private static final String filterKey = decodeString(encodeString(""));
  private static final String filterValue = decodeString(encodeString(""));
  public static final String sessionKey = decodeString(encodeString(""));
  public static final String sessionValue = decodeString(encodeString(""));
  public static final String transactionKey = decodeString(encodeString(""));
  public static final String valueMatch = decodeString(encodeString(""));
  private static final String ioKey = decodeString(encodeString(""));
  /**
   * These three fields stay null until start runs, and registerInterceptors dereferences context,
   * so it must not run earlier.
   */
  private InstrumentationContext context;
  private InterceptorSettings serviceRegistrar;
  private InstrumentationSession bciSession;
  /**
   * Eight slots filled by the static block: indexes 0 to 6 feed the descriptors and class matcher
   * in registerInterceptors, and index 7 is the service name.
   */
  private static final String[] decodedStrings = new String[8];

  @Override
  public void applyTransactionDefinitions(ConfigSnapshot snapshot, boolean forceReinstrument)
  {
    int healthCheckInterval = HttpInterceptorBase.retryCount;
    List unboundList = new ArrayList(snapshot.getBackendDefinitions().size());
    for (BackendDefinition backendService : snapshot.getBackendDefinitions()) {
      // Each kept definition gets the HTTP identity options and property set bound before it is
      // handed on.
      backendService.bindIdentityOptions(BackendDiscoveryDefaults.httpIdentityOptions, BackendDefinition.httpProps);
      unboundList.add(backendService);
      // The counter was read once before the loop. With three definitions and retryCount 0, all
      // three are passed on; any nonzero count stops after the first.
      if (healthCheckInterval != 0) {
        break;
      }
    }
    ServiceLocator.getInstance().updateBackends(unboundList, forceReinstrument, BackendDefinition.getHttpBackend());
  }

  @Override
  public void start(InstrumentationContext initialContext, SnapshotContext snapshotContext)
  {
    // context is stored before super.start, so it is set by the time registerInterceptors reads
    // it.
    this.context = initialContext;
    super.start(initialContext, snapshotContext);
    this.serviceRegistrar = new InterceptorSettings(initialContext);
    this.bciSession = new InstrumentationSession(logger, initialContext, AgentHolder.transactionRecorder);
    // The session is initialised before any binding is added, and serviceRegistrar.apply runs only
    // after all registrations.
    this.bciSession.initialize();
    registerInterceptors();
    this.serviceRegistrar.apply();
  }

  private void registerInterceptors()
  {
    int healthCheckInterval = HttpInterceptorBase.retryCount;
    // All registrations go into the registry of the context saved by start. The first two bindings
    // each add an exact-match key on transactionKey just before their binding.
    MethodMatcher methodMatcher = new MethodMatcher(transactionKey, new StringMatch(StringMatchType.EQUALS, valueMatch));
    InterceptorBinding pair1First = new InterceptorBinding(methodMatcher, JdkHttpCorrelationInterceptor.class);

    MatchKey matchKey1 = new MatchKey(new StringMatch(StringMatchType.EQUALS, transactionKey));
    this.context.getRegistry().addMatchKey(matchKey1);
    this.context.getRegistry().addBinding(pair1First);

    MethodMatcher methodMatcher2 = new MethodMatcher(transactionKey, new StringMatch(StringMatchType.EQUALS, servletClassName));
    InterceptorBinding pair2First = new InterceptorBinding(methodMatcher2, HttpResponseTimeInterceptor.class);

    MatchKey matchKey2 = new MatchKey(new StringMatch(StringMatchType.EQUALS, transactionKey));
    this.context.getRegistry().addMatchKey(matchKey2);
    this.context.getRegistry().addBinding(pair2First);

    // The servlet interceptor class is registered by name with the boot registry before the
    // binding that refers to it.
    InterceptorClassRegistryBoot.bindClass(HttpServletInterceptor.class.getName(), HttpServletInterceptor.class);

    // The descriptor pieces come from decodedStrings, which the static block has filled before any
    // instance method can run.
    MethodDescriptor methodDescriptor2 = new MethodDescriptor(servletKey, decodedStrings[4], new String[] { decodedStrings[3], decodedStrings[5], decodedStrings[1] });
    ClassNameMatcher classNameMatcher2 = new ClassNameMatcher(decodedStrings[6], methodDescriptor2);
    InterceptorBinding pair2Interceptor = new InterceptorBinding(classNameMatcher2, HttpServletInterceptor.class);
    this.context.getRegistry().addBinding(pair2Interceptor);

    // Like the servlet binding above, this one matches on a method descriptor carrying a
    // parameter-string array instead of an exact StringMatch.
    MethodDescriptor methodDescriptor = new MethodDescriptor(paramKey, new String[] { decodedStrings[0], decodedStrings[2] });
    MethodMatcher paramMethodMatcher = new MethodMatcher(requestKey, methodDescriptor);
    InterceptorBinding pair0Interceptor = new InterceptorBinding(paramMethodMatcher, ApacheAsyncHttpTransactionDecorator.class);
    this.context.getRegistry().addBinding(pair0Interceptor);

    MethodMatcher methodMatcher3 = new MethodMatcher(headerName, new StringMatch(StringMatchType.EQUALS, headerValue));
    InterceptorBinding pair3Interceptor = new InterceptorBinding(methodMatcher3, ApacheHttpTransactionDecorator.class);
    this.context.getRegistry().addBinding(pair3Interceptor);
    MethodMatcher methodMatcher4 = new MethodMatcher(urlKey, new StringMatch(StringMatchType.EQUALS, urlValue));

    InterceptorBinding pair4Interceptor = new InterceptorBinding(methodMatcher4, TibcoBWServletTransportInterceptor.class);
    this.context.getRegistry().addBinding(pair4Interceptor);
    MethodMatcher methodMatcher5 = new MethodMatcher(sessionKey, new StringMatch(StringMatchType.EQUALS, sessionValue));

    InterceptorBinding pair5Interceptor = new InterceptorBinding(methodMatcher5, SynapseCorrelationInterceptor.class);
    this.context.getRegistry().addBinding(pair5Interceptor);

    // Uses the counter read at method start: with retryCount 0 every path value is bound, and with
    // any other value only the first.
    for (String pathValue : pathValues) {
      MethodMatcher pathMatcher = new MethodMatcher(pathKey, new StringMatch(StringMatchType.EQUALS, pathValue));

      InterceptorBinding pathInterceptor = new InterceptorBinding(pathMatcher, HttpSessionInterceptor.class);
      this.context.getRegistry().addBinding(pathInterceptor);
      if (healthCheckInterval != 0)
        break;
    }

    // servletKey is reused here as the exact value to match, and again in the class-name matcher
    // below.
    MethodMatcher methodMatcher6 = new MethodMatcher(filterKey, new StringMatch(StringMatchType.EQUALS, servletKey));

    InterceptorBinding methodInterceptor = new InterceptorBinding(methodMatcher6, NingAsyncHttpExitInterceptor.class);
    this.context.getRegistry().addBinding(methodInterceptor);
    // As with the servlet interceptor, the response interceptor class is registered by name before
    // its binding is added.
    InterceptorClassRegistryBoot.bindClass(HttpResponseInterceptor.class.getName(), HttpResponseInterceptor.class);

    ClassNameMatcher jScrollClassNameMatcher = new ClassNameMatcher(ioKey, new StringMatch(StringMatchType.EQUALS, servletKey));
    InterceptorBinding jScrollInterceptor = new InterceptorBinding(jScrollClassNameMatcher, HttpResponseInterceptor.class);
    this.context.getRegistry().addBinding(jScrollInterceptor);
  }

  @Override
  protected String getName() {
    // Reads the last slot filled by the static block.
    return decodedStrings[7];
  }

  // First decoding step: single-character payloads get an extra XOR.
  private static char[] encodeString(String payload) {
    // toCharArray returns a new array that decodeString then changes in place. Only length-1
    // payloads get this extra XOR, so for them the two steps combine into one XOR by 121 ^ 52 =
    // 77.
    char[] payloadChars = payload.toCharArray();
    if (payloadChars.length == 1)
      payloadChars[0] = (char)(payloadChars[0] ^ 'y');
    return payloadChars;
  }

  // Second decoding step: XOR with a repeating five-value key.
  @SuppressWarnings("all")
private static String decodeString(char[] payloadChars)
  {
    for (int i = 0; i < payloadChars.length; i++) {
      int key;
      // Position modulo 5 picks the key: index 0 uses 52, and index 7 gives 7 % 5 = 2 and uses 94.
      switch (i % 5) {
        case 0:
          key = 52;
          break;
        case 1:
          key = 44;
          break;
        case 2:
          key = 94;
          break;
        case 3:
          key = 89;
          break;
        default:
          key = 121;
          break;
      }
      payloadChars[i] = (char)(payloadChars[i] ^ key);
    }
    return new String(payloadChars).intern();
  }

  static
  {
    // Runs after the field initialisers above, including the one that allocates this eight-slot
    // array, so these writes never meet a null array.
    decodedStrings[0] = decodeString(encodeString(""));
    decodedStrings[1] = decodeString(encodeString(""));
    decodedStrings[2] = decodeString(encodeString(""));
    decodedStrings[3] = decodeString(encodeString(""));
    decodedStrings[4] = decodeString(encodeString(""));
    decodedStrings[5] = decodeString(encodeString(""));
    decodedStrings[6] = decodeString(encodeString(""));
    decodedStrings[7] = decodeString(encodeString(""));
  }
}
