/*
 * Wraps one intercepted servlet request and its target object, answering questions about it
 * through a RequestInfoSource and caching non-null answers in fields until reset clears them.
 * initialize binds the request, target and label, and swaps the reflective accessor for a
 * TemplateRequestAccessor when the request implements IHttpServletRequest. Parameter lookups
 * (getNames, getValues, getValueMap) choose between two sources. When the request type equals
 * stringTable[0], the request is not wrapped and the policy does not ask for the servlet parameter
 * API, they read a map that parseHeaders builds locally by splitting a string from the request.
 * Otherwise they go to the accessor. reset returns every per-request field to its empty state so
 * the same object can be initialized again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptContext;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpRequestInfo extends AbstractInterceptContext {
   private static final Logger logger;
   /**
    * Also written by setInteresting; cleared by reset.
    */
   public boolean firstFlag;
   /**
    * Also written by setMarshalled; cleared by reset.
    */
   public boolean secondFlag;
   /**
    * Source of every request value. It is replaced in initialize for template requests and is not
    * cleared by reset, so a reused instance keeps whichever accessor it last had.
    */
   protected RequestInfoSource accessor;
   protected String cachedName;
   private String cachedShortName;
   protected String cachedType;
   protected String cachedUrl;
   /**
    * Holds the result of getServerName.
    */
   private String cachedProtocol;
   /**
    * Holds the result of getSessionId.
    */
   private String cachedKey;
   private String cachedQueryString;
   private String cachedRemoteAddr;
   private String cachedAuthType;
   private String cachedMethodName;
   private String cachedUserName;
   private String cachedSessionKey;
   private String cachedLocale;
   private String cachedScheme;
   /**
    * Zero means not yet fetched, so an accessor that returns 0 is asked again on every getPort
    * call.
    */
   private int cachedPort;
   /**
    * Zero or negative means unknown; getLength asks the accessor again in either case.
    */
   private int cachedLength = 0;
   protected String label;
   protected Class targetClass;
   protected Object targetObject;
   protected Object request;
   /**
    * Null or the shared EMPTY_NAMES instance both mean not yet known; getNames recomputes in
    * either case.
    */
   private Set<String> paramNames;
   /**
    * Only a true result is remembered here; while false, isWrapped asks the detector again, and
    * the detector keeps its own outcome.
    */
   private boolean detectedWrapper;
   private RequestWrapperDetector wrapperDetector;
   private List<CookieEntry> headers;
   /**
    * Filled lazily by parseHeaders. It is null both before parsing and after parsing a null source
    * string.
    */
   private Map<String, String[]> headerMap;
   private boolean ready = false;
   /**
    * Shared static flag read by the loops in this class and by RequestWrapperDetector. When set,
    * those loops stop after their first pass and some branches change; toString may flip it.
    */
   public static boolean debugSwitch;
   /**
    * Seventeen strings from the static block. Entry 0 is the request type compared before local
    * parsing, 8 to 12 are names checked while splitting, 13 is the URL suffix used by
    * getShortName, and the rest feed logging and toString.
    */
   private static final String[] stringTable;
   public static final String CONST_NAME_ONE;
   public static final String CONST_NAME_TWO;
   public static final String CONST_NAME_THREE;
   public static final String CONST_NAME_FOUR;
   public static final String CONST_NAME_FIVE;
   /**
    * Shared empty-set marker returned by collectNames when nothing was parsed.
    */
   private static final Set<String> EMPTY_NAMES;
   /**
    * Search and replacement pairs that unescape applies in array order; the first pair replaces
    * with a space and every other pair with nothing.
    */
   private static String[][] replacements;
   /**
    * Entity names to the single characters they stand for during splitEntries.
    */
   private static final Map<String, Character> entityMap;
   /**
    * Source of the useServletParameterApi setting read by getNames.
    */
   private AgentContext policy;
   private String servletName;
   private boolean sessionIdCheckSkipped;

   static {
      // Every constant here passes through toCharsXor and then decodeXor. buildEntityMap must run
      // last because it reads stringTable, which is assigned only after all seventeen entries are
      // set.
      String[] table = new String[17];
      CONST_NAME_ONE = decodeXor(toCharsXor(""));
      CONST_NAME_TWO = decodeXor(toCharsXor(""));
      CONST_NAME_FIVE = decodeXor(toCharsXor(""));
      CONST_NAME_FOUR = decodeXor(toCharsXor(""));
      CONST_NAME_THREE = decodeXor(toCharsXor(""));
      table[0] = decodeXor(toCharsXor(""));
      table[1] = decodeXor(toCharsXor(""));
      table[2] = decodeXor(toCharsXor(""));
      table[3] = decodeXor(toCharsXor(""));
      table[4] = decodeXor(toCharsXor(""));
      table[5] = decodeXor(toCharsXor(""));
      table[6] = decodeXor(toCharsXor(""));
      table[7] = decodeXor(toCharsXor(""));
      table[8] = decodeXor(toCharsXor(""));
      table[9] = decodeXor(toCharsXor(""));
      table[10] = decodeXor(toCharsXor(""));
      table[11] = decodeXor(toCharsXor(""));
      table[12] = decodeXor(toCharsXor(""));
      table[13] = decodeXor(toCharsXor(""));
      table[14] = decodeXor(toCharsXor(""));
      table[15] = decodeXor(toCharsXor(""));
      table[16] = decodeXor(toCharsXor(""));
      stringTable = table;
      logger = Logger.getLogger(decodeXor(toCharsXor("")));
      EMPTY_NAMES = CollectionUtil.emptySet();
      replacements = new String[][]{{decodeXor(toCharsXor("")), " "}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""},
              {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""},
              {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""},
              {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""},
              {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}, {decodeXor(toCharsXor("")), ""}};
      entityMap = buildEntityMap();
   }

   /**
    * Maps table entries 11, 12, 9 and 10 to '<', '>', '"' and '\'' respectively, for lookupEntity.
    */
   private static Map<String, Character> buildEntityMap() {
      HashMap map = new HashMap();
      map.put(stringTable[11], '<');
      map.put(stringTable[12], '>');
      map.put(stringTable[9], '"');
      map.put(stringTable[10], '\'');
      return map;
   }

   /**
    * Starts from the shared reflective accessor; initialize may replace it.
    */
   public HttpRequestInfo() {
      this(ReflectiveRequestAccessor.getInstance());
   }

   /**
    * The transaction monitor captured here is used as policy until setPolicy replaces it.
    */
   protected HttpRequestInfo(RequestInfoSource source) {
      this.policy = TransactionMonitorService.getTransactionMonitor();
      this.accessor = source;
   }

   /**
    * Both request and target must be non-null: the target's class is read here, and the detector
    * reads the request's class. A new RequestWrapperDetector is created on each call, so a
    * previous request's wrapper result never carries over. Returns this for chaining.
    */
   public HttpRequestInfo initialize(Object request, Object target, String label) {
      this.targetClass = target.getClass();
      this.targetObject = target;
      this.request = request;
      this.label = label;
      this.wrapperDetector = new RequestWrapperDetector(this.request);
      // Template requests get a direct accessor; all other requests keep the accessor the instance
      // already had.
      boolean isTemplateRequest = this.request instanceof IHttpServletRequest;
      if(isTemplateRequest) {
         this.accessor = new TemplateRequestAccessor((IHttpServletRequest)this.request, logger);
      }

      if(logger.isDebugEnabled()) {
         logger.debug(String.format(stringTable[15], new Object[]{this.request, isTemplateRequest?stringTable[16]:stringTable[14]}));
      }

      return this;
   }

   /**
    * Clears everything except accessor and policy. When debugSwitch is set, it also flips the
    * shared AFastMethodInterceptor.toggleFlag.
    */
   @Override
   public void reset() {
      boolean toggle = debugSwitch;
      this.cachedName = null;
      this.cachedShortName = null;
      this.cachedUrl = null;
      this.cachedProtocol = null;
      this.cachedType = null;
      this.cachedKey = null;
      this.cachedPort = 0;
      this.cachedQueryString = null;
      this.cachedRemoteAddr = null;
      this.headers = null;
      this.paramNames = null;
      this.cachedAuthType = null;
      this.cachedMethodName = null;
      this.cachedUserName = null;
      this.cachedSessionKey = null;
      this.cachedLocale = null;
      this.cachedScheme = null;
      this.cachedLength = 0;
      this.label = null;
      this.targetClass = null;
      this.targetObject = null;
      this.request = null;
      this.firstFlag = false;
      this.secondFlag = false;
      this.headerMap = null;
      this.detectedWrapper = false;
      this.wrapperDetector = null;
      this.ready = false;
      this.servletName = null;
      this.sessionIdCheckSkipped = false;
      if(toggle) {
         AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
      }

   }

   /**
    * Returns an empty string, not null, when no target is bound.
    */
   public String getRawTarget() {
      return this.targetObject != null?this.accessor.getRawTarget(this.targetObject):"";
   }

   /**
    * Returns null without calling the accessor when no target is bound. A null from the accessor
    * is not cached, so the next call asks again.
    */
   public String getName() {
      if(this.targetObject != null && this.cachedName == null) {
         this.cachedName = this.accessor.getTargetName(this.targetObject);
      }

      return this.cachedName;
   }

   public Object getRequest() {
      return this.request;
   }

   /**
    * When the URL ends with stringTable[13], the result is everything after the last '/' (char
    * 47). For example, /a/b/c followed by that suffix yields c followed by the suffix. That result
    * is recomputed each time; only the accessor's short name is cached.
    */
   public String getShortName() {
      String url = this.getUrl();
      if(StringUtils.isNotEmpty(url) && url.endsWith(stringTable[13])) {
         return url.substring(url.lastIndexOf(47) + 1);
      }

      if(this.cachedShortName == null) {
         this.cachedShortName = this.accessor.getTargetShortName(this.targetObject);
      }

      return this.cachedShortName;
   }

   /**
    * Cached request type; many branches below compare it with stringTable[0].
    */
   public String getType() {
      if(this.cachedType == null) {
         this.cachedType = this.accessor.getType(this.request);
      }

      return this.cachedType;
   }

   public String getUrl() {
      if(this.cachedUrl == null) {
         this.cachedUrl = this.accessor.getUrl(this.request);
      }

      return this.cachedUrl;
   }

   public String getServerName() {
      if(this.cachedProtocol == null) {
         this.cachedProtocol = this.accessor.getServerName(this.request);
      }

      return this.cachedProtocol;
   }

   public String getQueryString() {
      if(this.cachedQueryString == null) {
         this.cachedQueryString = this.accessor.getQueryString(this.request);
      }

      return this.cachedQueryString;
   }

   public String getRemoteAddr() {
      if(this.cachedRemoteAddr == null) {
         this.cachedRemoteAddr = this.accessor.getRemoteAddr(this.request);
      }

      return this.cachedRemoteAddr;
   }

   public String getSessionId() {
      if(this.cachedKey == null) {
         this.cachedKey = this.accessor.getSessionId(this.request);
      }

      return this.cachedKey;
   }

   public int getPort() {
      if(this.cachedPort == 0) {
         this.cachedPort = this.accessor.getPort(this.request);
      }

      return this.cachedPort;
   }

   public int getLength() {
      if(this.cachedLength == 0 || this.cachedLength < 0) {
         this.cachedLength = this.accessor.getLength(this.request);
      }

      return this.cachedLength;
   }

   /**
    * Reads the locally parsed map under the same three conditions as getNames, but reads the
    * setting from a fresh monitor lookup instead of the policy field. Otherwise it asks the
    * accessor only for names that getNames already lists, so an unlisted name yields null without
    * touching the request.
    */
   public String[] getValues(String name) {
      AgentContext context = TransactionMonitorService.getTransactionMonitor();
      String[] values = null;
      if(this.getType().equals(stringTable[0]) && !this.isWrapped() && !context.useServletParameterApi()) {
         values = this.getHeaderValues(name);
      } else if(this.getNames().contains(name)) {
         values = this.accessor.getValues(this.request, name);
      }

      return values;
   }

   /**
    * The local branch returns headerMap, which is null when the parsed source string was null.
    */
   public Map<String, String[]> getValueMap() {
      AgentContext context = TransactionMonitorService.getTransactionMonitor();
      return this.getType().equals(stringTable[0]) && !this.isWrapped() && !context.useServletParameterApi()?this.getHeaderMap():this.accessor.getValueMap(this.request);
   }

   public String getAuthType() {
      if(this.cachedAuthType == null) {
         this.cachedAuthType = this.accessor.getAuthType(this.request);
      }

      return this.cachedAuthType;
   }

   public String getMethodName() {
      if(this.cachedMethodName == null) {
         this.cachedMethodName = this.accessor.getMethodName(this.request);
      }

      return this.cachedMethodName;
   }

   public String getSessionKey() {
      if(this.cachedSessionKey == null) {
         this.cachedSessionKey = this.accessor.getSessionKey(this.request);
      }

      return this.cachedSessionKey;
   }

   public String getLocale() {
      if(this.cachedLocale == null) {
         this.cachedLocale = this.accessor.getLocale(this.request);
      }

      return this.cachedLocale;
   }

   public String getScheme() {
      if(this.cachedScheme == null) {
         this.cachedScheme = this.accessor.getScheme(this.request);
      }

      return this.cachedScheme;
   }

   public List<CookieEntry> getHeaders() {
      if(this.headers == null) {
         this.headers = this.accessor.getHeaders(this.request);
      }

      return this.headers;
   }

   /**
    * Linear scan that returns the value of the first entry whose name is exactly equal
    * (case-sensitive), or null if none matches.
    */
   public String getHeaderValue(String name) {
      boolean toggle = debugSwitch;
      for(CookieEntry entry : this.getHeaders()) {
         if(entry.getName().equals(name)) {
            return entry.getValue();
         }

         if(toggle) {
            break;
         }
      }

      return null;
   }

   public String getLabel() {
      return this.label;
   }

   public Object getTarget() {
      return this.targetObject;
   }

   public String getTargetClassName() {
      return this.targetClass != null?ClassInfoUtil.getClassName(this.targetClass):"";
   }

   public Class getTargetClass() {
      return this.targetClass;
   }

   /**
    * This and the following pass-through methods are not cached; each call reaches the accessor.
    */
   public String getParameter(String name) {
      return this.accessor.getParameter(this.request, name);
   }

   public Enumeration<String> getHeaderEnumeration(String name) {
      return this.accessor.getHeaderEnumeration(this.request, name);
   }

   public List<String> getCookieNames() {
      return this.accessor.getCookieNames(this.request);
   }

   public String getCookie(String name) {
      return this.accessor.getCookie(this.request, name);
   }

   public String getAttributeValue(String name) {
      return this.accessor.getAttributeValue(this.request, name);
   }

   public String getCookieValue(String name) {
      return this.accessor.getCookieValue(this.request, name);
   }

   public Enumeration<String> getAllHeaderNames() {
      return this.accessor.getAllHeaderNames(this.request);
   }

   /**
    * Takes the local branch when the type matches, the request is not wrapped and policy does not
    * request the servlet parameter API. Otherwise it asks the accessor, and with debugSwitch set
    * it discards that answer for collectNames.
    */
   public Set<String> getNames() {
      if(this.paramNames == null || this.paramNames == EMPTY_NAMES) {
         if(this.getType().equals(stringTable[0]) && !this.isWrapped() && !this.policy.useServletParameterApi()) {
            this.paramNames = this.collectNames();
         } else {
            this.paramNames = this.accessor.getNames(this.request);
            if(debugSwitch) {
               this.paramNames = this.collectNames();
            }
         }
      }

      return this.paramNames;
   }

   public boolean isFirstFlag() {
      return this.firstFlag;
   }

   public void setFirstFlag(boolean value) {
      this.firstFlag = value;
   }

   public boolean isSecondFlag() {
      return this.secondFlag;
   }

   public void setSecondFlag(boolean value) {
      this.secondFlag = value;
   }

   /**
    * Calling this fills the name, type and URL caches as a side effect. If
    * AFastMethodInterceptor.toggleFlag is set, debugSwitch ends as the opposite of the value read
    * on entry.
    */
   @Override
   public String toString() {
      boolean toggle = debugSwitch;
      StringBuilder builder = new StringBuilder();
      builder.append(ClassInfoUtil.getSimpleName(this.getClass()) + stringTable[3]);
      builder.append(stringTable[2]).append(this.getType());
      builder.append(stringTable[7]).append(this.getName());
      builder.append(stringTable[1]).append(this.getUrl());
      builder.append(stringTable[6]).append(this.getTargetClassName());
      builder.append(stringTable[4]).append(this.getLabel());
      builder.append(stringTable[5]);
      String result = builder.toString();
      if(AFastMethodInterceptor.toggleFlag) {
         debugSwitch = !toggle;
      }

      return result;
   }

   public void setAttribute(String name, Object value) {
      this.accessor.setAttribute(this.request, name, value);
   }

   /**
    * Requires initialize to have run, because wrapperDetector is created there and reset sets it
    * to null.
    */
   public boolean isWrapped() {
      if(!this.detectedWrapper) {
         this.detectedWrapper = this.wrapperDetector.isWrapper();
      }

      return this.detectedWrapper;
   }

   /**
    * Setting false does not suppress detection; the next isWrapped asks the detector again.
    */
   public void setDetectedWrapper(boolean value) {
      this.detectedWrapper = value;
   }

   /**
    * Returns null when the type differs, when nothing was parsed, or when the name is absent.
    */
   public String[] getHeaderValues(String name) {
      if(this.getType().equals(stringTable[0])) {
         this.parseHeaders();
         if(this.headerMap != null) {
            return this.headerMap.get(name);
         }
      }

      return null;
   }

   public Map<String, String[]> getHeaderMap() {
      if(this.getType().equals(stringTable[0])) {
         this.parseHeaders();
         return this.headerMap;
      } else {
         return null;
      }
   }

   public void setPolicy(AgentContext context) {
      this.policy = context;
   }

   /**
    * Copies the parsed keys into a new set, so changing the returned set leaves headerMap
    * untouched. Returns EMPTY_NAMES when nothing was parsed, which getNames treats as not yet
    * computed.
    */
   private Set<String> collectNames() {
      Set<String> names = EMPTY_NAMES;
      if(this.getType().equals(stringTable[0])) {
         this.parseHeaders();
         if(this.headerMap != null) {
            names = new HashSet<String>(this.headerMap.keySet());
         }
      }

      return names;
   }

   public String getCallName() {
      return this.getShortName();
   }

   public String getClassName() {
      return this.getTargetClassName();
   }

   /**
    * Runtime class name of the bound request, or an empty string when none is bound.
    */
   public String getName2() {
      return this.request != null?this.request.getClass().getName():"";
   }

   public String getSimpleClassName() {
      return this.request != null?this.request.getClass().getSimpleName():"";
   }

   public List<CookieEntry> getCookies() {
      return this.getHeaders();
   }

   public String getHeader(String name) {
      return this.accessor.getHeader(this.request, name);
   }

   public String getValue(String name) {
      return this.getHeader(name);
   }

   public String getHost() {
      return this.getRequestName();
   }

   public String getRequestName() {
      return this.getServerName();
   }

   public String getHttpMethod() {
      return this.getRequestMethod();
   }

   public String getRequestMethod() {
      return this.getType();
   }

   public String[] getParameterValues(String name) {
      return this.getValues(name);
   }

   /**
    * An explicitly set servlet name wins over the accessor-derived target name.
    */
   public String getServletName() {
      return this.servletName != null?this.servletName:this.getName();
   }

   public void setServletName(String servletName) {
      this.servletName = servletName;
   }

   public String getUri() {
      return this.getRequestUri();
   }

   public String getRequestUri() {
      return this.accessor.getRequestUri(this.request);
   }

   /**
    * True only when a non-empty session id exists, the URI contains ';' and the id appears
    * anywhere in the URI. With id ABC, /app/page;s=ABC gives true, while /app/page?x=ABC gives
    * false because it has no ';'.
    */
   public boolean hasSessionIdInUri() {
      String sessionId = this.getSessionId();
      String uri = this.getUri();
      return StringUtils.isNotEmpty(sessionId) && uri != null && uri.indexOf(';') >= 0 && uri.contains(sessionId);
   }

   /**
    * Reads the same flag as isReady, inverted.
    */
   public boolean isPendingNaming() {
      return !this.ready;
   }

   public void setInteresting(boolean interesting) {
      this.firstFlag = interesting;
   }

   public void setMarshalled(boolean marshalled) {
      this.secondFlag = marshalled;
   }

   public void setSessionIdCheckSkipped(boolean skipped) {
      this.sessionIdCheckSkipped = skipped;
   }

   public boolean isReady() {
      return this.ready;
   }

   public void setReady(boolean value) {
      this.ready = value;
   }

   /**
    * Parses at most once per request: a non-null headerMap skips the work. It splits the text
    * returned by getLocale into entries, then splits each entry into a name and a value. Repeated
    * names gather their values in arrival order. Synchronization keeps two threads from building
    * the map at the same time.
    */
   private synchronized void parseHeaders() {
      boolean toggle = debugSwitch;
      if(this.headerMap == null && this.getType().equals(stringTable[0])) {
         HashMap<String, String[]> parsed = null;
         String body = this.getLocale();
         if(body != null) {
            parsed = new HashMap<String, String[]>();
            String[] entries = splitEntries(body);
            int count = entries.length;

            for(int index = 0; count > index; ++index) {
               String entry = entries[index];
               // Entries that don't split into exactly two parts are skipped.
               String[] pair = StringSplitter.split(entry, "");
               if(pair.length == 2) {
                  String[] existing = parsed.get(pair[0]);
                  // Only the value is unescaped; the name is used as it appears.
                  String value = this.unescape(pair[1]);
                  if(existing == null) {
                     // A first value is stored and the loop moves on, so the append code below
                     // runs only for names seen before.
                     parsed.put(pair[0], new String[]{value});
                     if(!toggle) {
                        continue;
                     }
                  }

                  // append the value to those already collected for this name
                  String[] extended = new String[existing.length + 1];
                  // For example, existing {"1","2"} plus value "3" becomes {"1","2","3"}.
                  System.arraycopy(existing, 0, extended, 0, existing.length);
                  extended[extended.length - 1] = value;
                  parsed.put(pair[0], extended);
               }

               if(toggle) {
                  break;
               }
            }
         }

         // Assigned even when null, so a null source leaves headerMap null and the next call tries
         // again.
         this.headerMap = parsed;
      }

   }

   /**
    * Cuts text at each separator occurrence. After a cut, if the next 1 to 4 characters before a
    * second marker name a known entity, that character is appended and the piece continues, so an
    * escaped character does not end the entry. The stringTable[8] sequence is consumed and ends
    * the piece; any other text ends the piece and is left in place. Empty text gives an empty
    * array, and text without a separator gives one piece.
    */
   private static String[] splitEntries(String text) {
      boolean toggle = debugSwitch;
      ArrayList<String> parts = new ArrayList<String>();
      StringBuilder remaining = new StringBuilder(text);
      StringBuilder current = null;

      int separator;
      while((separator = StringUtils.indexOf(remaining, "")) >= 0) {
         if(current == null) {
            current = new StringBuilder();
         }

         // Text before the separator belongs to the current piece; a separator at position 0 adds
         // nothing.
         if(separator > 0) {
            current.append(StringUtils.prefixOf(remaining, separator));
         }

         // Drops the consumed text and the separator itself.
         remaining.delete(0, separator + 1);
         // Text that ends in the separator stops here, and its last piece is added below without a
         // trailing empty entry.
         if(remaining.length() == 0 && !toggle) {
            break;
         }

         int entityEnd = StringUtils.indexOf(remaining, "");
         char entity = 0;
         parseEntity: {
            // Only names of 1 to 4 characters are considered.
            if(entityEnd > 0 && entityEnd <= 4) {
               String entityName = StringUtils.prefixOf(remaining, entityEnd);
               if(entityName.equals(stringTable[8])) {
                  remaining.delete(0, entityEnd + 1);
                  if(!toggle) {
                     break parseEntity;
                  }
               }

               entity = lookupEntity(entityName);
               if(entity > 0) {
                  remaining.delete(0, entityEnd + 1);
               }
            }
         }

         // A found entity extends the current piece; otherwise the piece is complete.
         if(entity > 0) {
            current.append(entity);
            if(toggle) {
               parts.add(current.toString());
               current = null;
            }
         } else {
            parts.add(current.toString());
            current = null;
         }

         if(toggle) {
            break;
         }
      }

      // Whatever follows the last separator becomes, or extends, the final piece.
      if(remaining.length() > 0) {
         if(current == null) {
            current = new StringBuilder();
         }

         current.append(remaining);
      }

      if(current != null) {
         parts.add(current.toString());
      }

      return CollectionUtil.toArray(parts, new String[parts.size()]);
   }

   /**
    * Returns char 0 for unknown names; callers treat 0 as no entity.
    */
   private static char lookupEntity(String name) {
      char result = 0;
      Character character = entityMap.get(name);
      if(character != null) {
         result = character.charValue();
      }

      return result;
   }

   /**
    * Applies every pair in table order, so each pair works on the output of the pairs before it.
    */
   private String unescape(String text) {
      boolean toggle = debugSwitch;
      String result = text;
      String[][] pairs = replacements;
      int count = pairs.length;

      for(int index = 0; index < count; ++index) {
         String[] pair = pairs[index];
         result = StringSplitter.replace(result, pair[0], pair[1]);
         if(toggle) {
            break;
         }
      }

      return result;
   }

   /**
    * A single-character input has that character XORed with 51 here before decodeXor applies its
    * own key. Longer inputs pass through unchanged.
    */
   private static char[] toCharsXor(String text) {
      char[] chars = text.toCharArray();
      if(chars.length == 1) {
         chars[0] ^= 51;
      }

      return chars;
   }

   // decodes the stored strings with a repeating five-value xor key
   private static String decodeXor(char[] chars) {
      // Overwrites the given array in place and interns the result, so equal constants share one
      // String instance.
      char[] buffer = chars;
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         char[] out = buffer;
         int position = index;

         char key;
         switch(index % 5) {
         case 0:
            key = 73;
            break;
         case 1:
            key = 26;
            break;
         case 2:
            key = 8;
            break;
         case 3:
            key = 108;
            break;
         default:
            key = 51;
            break;
         }

         out[position] = (char)(buffer[index] ^ key);
      }

      String result = new String(buffer);
      return result.intern();
   }
}
