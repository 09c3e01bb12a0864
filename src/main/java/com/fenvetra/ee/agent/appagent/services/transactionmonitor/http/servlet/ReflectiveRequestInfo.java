/*
 * Wraps a request object of unknown type so it can be read through the HttpRequestInfo API, using
 * reflection in place of a compile-time type. initialize stores the request, target, label and a
 * PatternMatcher, and reset clears them. Most getters read a property either by calling a no-arg
 * method on the request or by resolving a chain expression through ReflectionHelper. A failed call
 * returns null, and only failures not marked expected are logged. The URL and server name come
 * from the PatternMatcher, and the session id and port are split from a single parameter value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.CookieEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReflectiveRequestInfo extends HttpRequestInfo
{

  /**
   * The logger name is built at class load by passing a literal through toCharsXor and then
   * decodeXor.
   */
  private static final Logger logger19 = Logger.getLogger(decodeXor(toCharsXor("")));
  /**
   * Every reflective getter reads from this request object, so initialize must run before any
   * getter, and reset nulls it again.
   */
  private Object Часть;
  private PatternMatcher resolver;

  /**
   * target must be non-null because getClass is called on it directly; resolver is what getUrl and
   * getServerName delegate to.
   */
  public void initialize(Object request, Object target, String transactionDisplayName, PatternMatcher resolver)
  {
    this.Часть = request;
    this.targetObject = target;
    this.targetClass = this.targetObject.getClass();
    this.label = transactionDisplayName;
    this.resolver = resolver;
  }

  @Override
  public void reset() {
    // Both local references are dropped before super.reset so the instance keeps no request or
    // resolver after a reset.
    this.Часть = null;
    this.resolver = null;
    super.reset();
  }

  @Override
  public String getRawTarget() {
    return ClassInfoUtil.getDisplayName(this.Часть.getClass());
  }

  @Override
  public String getName2() {
    return this.Часть.getClass().getName();
  }

  @Override
  public Object getRequest() {
    return this.Часть;
  }

  @Override
  public String getShortName() {
    return getRawTarget();
  }

  /**
   * Returns null when ReflectionHelper throws ReflectionException2, so callers cannot tell a
   * failed call from a method that returned null; failures flagged as expected are not logged.
   */
  private Object invokeTarget(Object target, String methodName) {
    try {
      return ReflectionHelper.invokeNoArgMethod(target, methodName);
    } catch (ReflectionException2 rx) {
      if (!rx.isExpected())
      {
        logger19.error(constants[7], rx);
      }
    }
    return null;
  }

  private Object readTargetProperty(String methodName) {
    return invokeTarget(this.Часть, methodName);
  }

  @Override
  public String getType()
  {
    return (String)readTargetProperty(constants[13]);
  }

  @Override
  public String getUrl()
  {
    return this.resolver.resolveValue(this.Часть);
  }

  @Override
  public String getServerName()
  {
    return this.resolver.getValue(this.Часть);
  }

  @Override
  public String getQueryString()
  {
    return (String)readTargetProperty(constants[0]);
  }

  @Override
  public String getRemoteAddr()
  {
    return null;
  }

  @Override
  public String getSessionId()
  {
    // With a parameter value of "node1:8080" this returns "node1"; with no colon, or a colon at
    // index 0 as in ":8080", it returns null.
    String sname = getParameter(constants[5]);
    if (sname != null) {
      int colonIndex = sname.indexOf(':');
      if (colonIndex > 0) {
        return sname.substring(0, colonIndex);
      }
    }
    return null;
  }

  @Override
  public int getPort()
  {
    // Uses the same parameter as getSessionId, so "node1:8080" gives 8080, while a missing value
    // or one with no colon before index 1 gives 0.
    String sname = getParameter(constants[5]);
    if (sname != null) {
      int colonIndex = sname.indexOf(':');
      if (colonIndex > 0) {
        return StringUtils.parseInt(sname.substring(colonIndex + 1));
      }
    }
    return 0;
  }

  @Override
  public int getLength()
  {
    // A missing parameter is passed to getInt together with 0 as the default.
    return StringUtils.getInt(getParameter(constants[4]), 0);
  }

  @Override
  public String[] getValues(String param) {
    try {
      // The chain expression is constants[17] with the parameter name appended, and the result is
      // cast to a List of strings.
      List<String> values = (List)ReflectionHelper.resolveChain(this.Часть, new String[] { constants[17] + param + "" });
      // A null or empty list gives StringUtils.EMPTY_ARRAY, while a reflection failure falls
      // through to return null, so callers see two different results.
      return values == null || values.size() == 0 ? StringUtils.EMPTY_ARRAY : (String[])values.toArray(new String[values.size()]);
    } catch (ReflectionException2 rx) {
      if (!rx.isExpected())
      {
        logger19.error(constants[16], rx);
      }
    }
    return null;
  }

  @Override
  public String getAuthType()
  {
    return null;
  }

  @Override
  public String getMethodName() {
    return null;
  }

  @Override
  public String getSessionKey()
  {
    return (String)readTargetProperty(constants[6]);
  }

  @Override
  public String getLocale()
  {
    return (String)readTargetProperty(constants[15]);
  }

  @Override
  public String getScheme() {
    return getSessionKey();
  }

  @Override
  public List<CookieEntry> getHeaders()
  {
    // The skip flag is read once, before the loop starts.
    int skip = PatternMatcher.skipFlag;
    List<Object> collection = (List)readTargetProperty(constants[12]);
    if (collection != null) {
      List<CookieEntry> result = new ArrayList();
      for (Object o : collection) {
        // Each element is read with three separate no-arg calls, so one failing call leaves a null
        // field in the CookieEntry rather than dropping the element.
        result.add(new CookieEntry((String)invokeTarget(o, constants[9]), (String)invokeTarget(o, constants[11]), (String)invokeTarget(o, constants[10])));

        // A nonzero skip flag stops the loop after the first element is converted.
        if (skip != 0) {
          break;
        }
      }

      return result;
    }

    // Null means the list property could not be read, not that the list was empty.
    return null;
  }

  @Override
  public String getHeader(String header)
  {
    return (String)readTargetProperty(constants[14]);
  }

  @Override
  public String getParameter(String parameter)
  {
    return readStringProperty(this.Часть, parameter);
  }

  /**
   * Static, so it can read from any target object; the expression is constants[2] followed by the
   * parameter name, and failures return null.
   */
  protected static String readStringProperty(Object target, String parameter)
  {
    try {
      return (String)ReflectionHelper.resolveChain(target, new String[] { constants[2] + parameter + "" });
    } catch (ReflectionException2 rx) {
      if (!rx.isExpected())
      {
        logger19.error(constants[3], rx);
      }
    }
    return null;
  }

  @Override
  public List<String> getCookieNames()
  {
    return (List)readTargetProperty(constants[1]);
  }

  @Override
  public String getCookie(String name)
  {
    return null;
  }

  @Override
  public String getAttributeValue(String name)
  {
    return null;
  }

  @Override
  public String getCookieValue(String name)
  {
    return null;
  }

  @Override
  public Enumeration<String> getAllHeaderNames() {
    return null;
  }

  @Override
  public Set<String> getNames() {
    // Copying into a HashSet removes duplicate names and drops the list order; an unreadable
    // property gives null rather than an empty set.
    List<String> names = (List)readTargetProperty(constants[8]);
    if (names != null) {
      Set<String> result = new HashSet();
      result.addAll(names);
      return result;
    }
    return null;
  }

  @Override
  public void setAttribute(String name, Object attr)
  {
  }

  /**
   * The entries are accessed by index throughout the class and are built during class
   * initialisation by the two helpers below.
   */
  private static final String[] constants = { 
    decodeXor(toCharsXor("")), decodeXor(toCharsXor("")), decodeXor(toCharsXor("")), 
    decodeXor(toCharsXor("")), decodeXor(toCharsXor("")), decodeXor(toCharsXor("")), 
    decodeXor(toCharsXor("")), decodeXor(toCharsXor("")), decodeXor(toCharsXor("")), 
    decodeXor(toCharsXor("")), decodeXor(toCharsXor("")), decodeXor(toCharsXor("")), 
    decodeXor(toCharsXor("")), decodeXor(toCharsXor("")), decodeXor(toCharsXor("")), 
    decodeXor(toCharsXor("")), decodeXor(toCharsXor("")), decodeXor(toCharsXor("")) };

  /**
   * Only an input of exactly one character gets this extra XOR step; longer inputs are returned
   * unchanged as a char array.
   */
  private static char[] toCharsXor (String input)
  {
    char[] result = input.toCharArray();
    if (result.length == 1) {
      result[0] = (char) (result[0] ^ ' ');
    }
    return result;
  }

  /**
   * Works on the array in place, using a key that repeats every 5 positions, so index 7 uses key
   * character 2; interning makes equal results share one String instance.
   */
  private static String decodeXor(char[] encoded) {
    for (int i = 0; i < encoded.length; i++) {
      encoded[i] = (char) (encoded[i] ^ "F\035\022d ".charAt(i % 5));
    }
    return new String(encoded).intern();
  }
}
