/*
 * Names an HTTP transaction from its URL, or withholds a name. applyScheme returns null for empty
 * URLs, for URLs hitting the built-in prefix, suffix or substring exclusions, and, while the
 * kernel reports disabled, for URLs matching an error redirect rule, which also records an error.
 * Otherwise it hands the whole URL to a ServletNameResolver or, when properties give a scheme and
 * a segment count, trims the URL to its first or last N segments and offers that to the resolver,
 * keeping the trimmed text if the resolver yields nothing. Exclusion tables are static, built once
 * at class load and shared by all instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorCaptureService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorRedirectRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.util.BooleanFlag;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExcludingUriNamer extends AbstractServletNamer
{
  private static final Logger logger = Logger.getLogger(decode(toChars("")));
  private static String[] emptyArray = new String[0];
  /**
   * These start empty and are replaced by the static block, which runs after these initializers in
   * textual order.
   */
  private static String[] excludedPrefixes = emptyArray;
  private static String[] excludedSuffixes = emptyArray;
  private static SubstringRule[] excludedSubstrings = new SubstringRule[0];
  /**
   * Null when no AgentContext is supplied; matchErrorRule then returns false without recording
   * anything.
   */
  private final ErrorCaptureService errorHandler;
  private final ServletNameResolver fallbackNamer;
  private final AgentKernel agentConfig;
  public static final String countKey = decode(toChars(""));
  public static final String schemeKey = decode(toChars(""));
  private static final String[] strings = { decode(toChars("")), decode(toChars("")), decode(toChars("")) };

  /**
   * Sets drop duplicate entries, so the arrays can hold fewer elements than were added, and their
   * order follows HashSet iteration rather than insertion.
   */
  static
  {
    Set prefixes = new HashSet();
    prefixes.add(decode(toChars("")));
    prefixes.add(decode(toChars("")));
    prefixes.add(decode(toChars("")));
    prefixes.add(decode(toChars("")));
    prefixes.add(decode(toChars("")));
    prefixes.add(decode(toChars("")));
    prefixes.add(decode(toChars("")));
    excludedPrefixes = (String[])CollectionUtil.toArray(prefixes, new String[prefixes.size()]);

    Set suffixes = new HashSet();
    suffixes.add(decode(toChars("")));
    suffixes.add(decode(toChars("")));
    excludedSuffixes = (String[])CollectionUtil.toArray(suffixes, new String[suffixes.size()]);

    Set substrings = new HashSet();
    substrings.add(new SubstringRule('+', strings[2]));
    excludedSubstrings = (SubstringRule[])CollectionUtil.toArray(substrings, new SubstringRule[substrings.size()]);
  }

  public ExcludingUriNamer()
  {
    this(TransactionMonitorService.getTransactionMonitor());
  }

  public ExcludingUriNamer(AgentContext agentContext) {
    this(agentContext, AgentKernel.getInstance());
  }

  public ExcludingUriNamer(AgentContext agentContext, AgentKernel agentKernel)
  {
    this.errorHandler = (agentContext == null ? null : agentContext.getErrorCaptureService());
    this.agentConfig = agentKernel;
    this.fallbackNamer = new ServletNameResolver(agentContext);
  }

  @Override
  public String resolve(TransactionContext3 context, Map<String, String> properties)
  {
    HttpRequestInfo request = (HttpRequestInfo)context;
    return applyScheme(request, request.getUrl(), properties);
  }

  private String applyScheme(HttpRequestInfo request, String uri, Map<String, String> properties)
  {
    if (StringUtil.isEmpty(uri)) {
      return null;
    }
    if (isIgnoredUri(uri)) {
      return null;
    }
    // matchErrorRule, with its side effect of recording an error, runs only while the kernel
    // reports disabled.
    if ((!this.agentConfig.isEnabled()) && (matchErrorRule(uri))) {
      return null;
    }
    // Missing properties, scheme or count all fall back to the resolver over the full URI, with
    // true and no exclusion holder.
    if ((properties == null) || (properties.isEmpty())) {
      return this.fallbackNamer.resolve(request, uri, true, properties, null);
    }
    String scheme = properties.get(schemeKey);
    if (StringUtil.isEmpty(scheme)) {
      return this.fallbackNamer.resolve(request, uri, true, properties, null);
    }
    String count = properties.get(countKey);
    if (StringUtil.isEmpty(count)) {
      return this.fallbackNamer.resolve(request, uri, true, properties, null);
    }
    try
    {
      // A non-numeric count throws NumberFormatException, caught below, so the raw URI is
      // returned; a count of 0 also returns the URI untouched.
      int segmentCount = Integer.parseInt(count);
      if (segmentCount == 0) {
        return uri;
      }
      String segments = null;
      BooleanFlag excluded = new BooleanFlag(false);

      // A scheme matching neither name leaves segments null, and null is still passed to the
      // resolver.
      if (scheme.equals(UriSegmentNamer.schemeName(URISegmentScheme.FIRST_N_SEGMENTS))) {
        segments = StringUtil.firstSegments(uri, segmentCount);
      } else if (scheme.equals(UriSegmentNamer.schemeName(URISegmentScheme.LAST_N_SEGMENTS))) {
        segments = StringUtil.lastSegments(uri, segmentCount);
      }

      String resolved = this.fallbackNamer.resolve(request, segments, false, properties, excluded);
      if (resolved != null) {
        return resolved;
      }
      // A null result with the flag set suppresses the name; with it clear the trimmed text is the
      // name, so a count of "2" with the first-N scheme names the transaction by
      // firstSegments(uri, 2).
      if (excluded.isSet()) {
        return null;
      }
      return segments;
    } catch (Exception ex) {
      // Any exception from trimming or the resolver is logged as a warning with the URI and
      // properties, then the untrimmed URI is returned.
      logger.warn(strings[0] + uri + strings[1] + properties, ex);
    }return uri;
  }

  // Records an error when the URI matches one of the configured error redirect pages.
  public boolean matchErrorRule(String uri)
  {
    int i = AbstractServletNamer.counter;
    if (this.errorHandler != null) {
      ErrorRedirectRule[] rules;
      if ((rules = this.errorHandler.getErrorRedirectPages()) != null) {
        int k = rules.length;
        for (int j = 0; j < k; j++) {
          ErrorRedirectRule rule = rules[j];
          if ((rule != null) && (rule.matches(uri))) {
            ErrorInfo error;
            if ((error = ErrorFactory.createError(rule, uri)) != null) {
              this.errorHandler.recordError(error);
              return true;
            }
          }
          if (i != 0) {
            return false;
          }
        }
      }
    }
    return false;
  }

  // A URI is ignored when it matches an excluded prefix, suffix or substring rule.
  public boolean isIgnoredUri(String uri)
  {
    int i = AbstractServletNamer.counter;
    for (int j = 0; j < excludedPrefixes.length; j++) {
      if (StringSplitter.startsWith(uri, excludedPrefixes[j], this.agentConfig.isEnabled())) {
        return true;
      }
      if (i != 0) {
        break;
      }
    }
    for (int j = 0; j < excludedSuffixes.length; j++) {
      if (StringSplitter.endsWith(uri, excludedSuffixes[j], this.agentConfig.isEnabled())) {
        return true;
      }
      if (i != 0) {
        break;
      }
    }

    for (SubstringRule rule : excludedSubstrings) {
      if (uri.length() >= rule.minLength) {
        if (uri.indexOf(rule.substring) >= 0) {
          return true;
        }
      }
      if (i != 0) {
        break;
      }
    }
    if (AFastMethodInterceptor.flag)
    {
      i++;
      AbstractServletNamer.counter = i;
    }
    return false;
  }

  // String constants are stored encoded and decoded when the class loads.
  private static char[] toChars(String value)
  {
    char[] chars = value.toCharArray();
    if (chars.length == 1)
    {
      chars[0] ^= 0x49;
    }
    return chars;
  }

  /**
   * Uses this class's own five keys in the same index-modulo-5 XOR as the other naming classes.
   */
  private static String decode(char[] chars) {
    for (int j = 0; j < chars.length; j++)
    {
      int key;
      switch (j % 5)
      {
      case 0:
        key = 13;
        break;
      case 1:
        key = 15;
        break;
      case 2:
        key = 121;
        break;
      case 3:
        key = 34;
        break;
      default:
        key = 73;
        break;
      }
      chars[j] = (char)(chars[j] ^ key);
    }
    return new String(chars).intern();
  }
}
