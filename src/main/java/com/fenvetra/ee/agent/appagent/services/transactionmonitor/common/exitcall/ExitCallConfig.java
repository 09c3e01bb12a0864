/*
 * Holds the exit-call settings that decide which exit point types are tracked, reported in detail,
 * or collected under a collection limit. The constructor reads four service properties and applies
 * them. `servicePropertyChanged` reapplies whichever one changes. Each apply method first clears
 * its group of flags, then sets flags or replaces a name set from the comma-less tokens of the
 * property value, so a new value fully replaces the old one. `isExitEnabled`, `isDetailed` and
 * `isCollectable` map an exit point type to a case group through
 * `ExitPointTypeSwitchMap.caseIndex` and read the matching flag. `isExitEnabled` also consults the
 * handler array through `isActive`. All flags and sets are volatile so readers see each rebuilt
 * value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.spi.Tokenizer;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExitCallConfig implements ServicePropertyListener
{
  private static final Logger log = Logger.getLogger(decode(prepare("")));
  private static final String empty = "";
  public static final String webServiceAliasA = decode(prepare(""));
  public static final String webServiceAliasB = decode(prepare(""));

  public static final String enabledKey = decode(prepare(""));

  public static final String httpKey = decode(prepare(""));

  public static final String backendKey = decode(prepare(""));

  public static final String customKey = decode(prepare(""));

  /**
   * Defaults to true and stays true unless the enabled property is a non-empty value that
   * `Boolean.parseBoolean` rejects.
   */
  private volatile boolean enabled = true;

  private volatile boolean webEnabled = false;

  private volatile boolean queueEnabled = false;

  private volatile boolean cacheEnabled = false;

  private volatile boolean rpcEnabled = false;

  private volatile boolean jdbcEnabled = false;

  private volatile boolean jmsEnabled = false;

  private volatile boolean mailEnabled = false;

  private volatile boolean customEnabled = false;

  /**
   * Never mutated after publication; `applyHttpRules` builds a new set and swaps the reference, so
   * `containsHttpName` reads a complete set.
   */
  private volatile Set<String> httpNames = new HashSet();

  private volatile boolean webDetailed = false;

  private volatile boolean queueDetailed = false;

  private volatile boolean cacheDetailed = false;

  private volatile boolean rpcDetailed = false;

  private volatile boolean jdbcDetailed = false;

  private volatile boolean jmsDetailed = false;

  private volatile boolean mailDetailed = false;

  private volatile boolean customDetailed = false;

  private volatile Set<String> backendNames = new HashSet();

  private volatile boolean queueCollect = false;

  private volatile boolean rpcCollect = false;

  private volatile boolean jdbcCollect = false;

  private volatile boolean jmsCollect = false;

  private volatile boolean mailCollect = false;

  private volatile boolean customCollect = false;

  private volatile Set<String> customNames = new HashSet();

  /**
   * Indexed by `TransactionExitPointType` ordinal, so the array must be at least as long as the
   * highest ordinal queried; null slots count as inactive.
   */
  private ExitCallHandler[] handlers;
  /**
   * A rule token starting with this text is read as a list of names rather than as an exit point
   * type.
   */
  private static final String customTypeName = EnumUtils.enumName(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM) + "";

  private static final String[] logMessages = { decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")) };

  /**
   * The four properties are applied before the handlers are stored; a property missing from the
   * map arrives as null and leaves its group at the defaults.
   */
  public ExitCallConfig(Map<String, String> servicePropertyMap, ExitCallHandler[] handlers)
  {
    int flag = AbstractExitCallInterceptor.debugFlag;
    applyEnabled(servicePropertyMap.get(enabledKey));
    applyHttpRules(servicePropertyMap.get(httpKey));
    applyBackendRules(servicePropertyMap.get(backendKey));
    applyCustomRules(servicePropertyMap.get(customKey));
    this.handlers = handlers;
    if (flag != 0)
      AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState; 
  }

  public boolean isActive(TransactionExitPointType exitPointType)
  {
    // A type is active only if its slot holds a handler and that handler reports itself enabled.
    ExitCallHandler handler = this.handlers[exitPointType.ordinal()];
    return (handler != null) && handler.isEnabled();
  }

  public boolean isEnabled()
  {
    return this.enabled;
  }

  /** node property that turns on the (deprecated) Java Play entry rule */
  public static final String javaPlayKey = "agent.exitcall.javaplay.enabled";

  public boolean containsHttpName(String name)
  {
    return this.httpNames.contains(name);
  }

  public boolean isExitEnabled(TransactionExitPointType exitPointType)
  {
    // For most groups a type counts as enabled when either its rule flag or its handler is on. For
    // example, a type in cases 9 or 10 with `jdbcEnabled` false but an enabled handler returns
    // true. Case 13 reads only `customEnabled`, and a case index not listed returns false.
    switch (ExitPointTypeSwitchMap.caseIndex[exitPointType.ordinal()]) { case 1:
    case 2:
      return (this.webEnabled) || (isActive(exitPointType));
    case 4:
    case 5:
    case 6:
    case 7:
      return (this.queueEnabled) || (isActive(exitPointType));
    case 3:
      return (this.cacheEnabled) || (isActive(exitPointType));
    case 8:
      return (this.rpcEnabled) || (isActive(exitPointType));
    case 9:
    case 10:
      return (this.jdbcEnabled) || (isActive(exitPointType));
    case 11:
      return (this.jmsEnabled) || (isActive(exitPointType));
    case 12:
      return (this.mailEnabled) || (isActive(exitPointType));
    case 13:
      return this.customEnabled;
    }
    return false;
  }

  public boolean containsBackendName(String name)
  {
    return this.backendNames.contains(name);
  }

  public boolean isDetailed(TransactionExitPointType exitPointType)
  {
    // Unlike `isExitEnabled`, detail depends only on the backend rule flags; case 6 and unlisted
    // indexes return false.
    switch (ExitPointTypeSwitchMap.caseIndex[exitPointType.ordinal()]) { case 1:
    case 2:
      return this.webDetailed;
    case 4:
    case 5:
    case 7:
      return this.queueDetailed;
    case 3:
      return this.cacheDetailed;
    case 8:
      return this.rpcDetailed;
    case 9:
    case 10:
      return this.jdbcDetailed;
    case 11:
      return this.jmsDetailed;
    case 12:
      return this.mailDetailed;
    case 13:
      return this.customDetailed;
    case 6: } return false;
  }

  public boolean containsCustomName(String name)
  {
    return this.customNames.contains(name);
  }

  public boolean isCollectable(TransactionExitPointType exitPointType, ExitCallContext exitCallContext) {
    // Types are checked against the collect flags only when the context limits collection;
    // otherwise everything is collectable.
    if (!exitCallContext.isCollectionLimited())
      return true;
    switch (ExitPointTypeSwitchMap.caseIndex[exitPointType.ordinal()]) { case 4:
    case 5:
    case 7:
      return this.queueCollect;
    case 8:
      return this.rpcCollect;
    case 9:
    case 10:
      return this.jdbcCollect;
    case 11:
      return this.jmsCollect;
    case 12:
      return this.mailCollect;
    case 13:
      return this.customCollect;
    case 3:
    case 6: } return false;
  }

  public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
    int flag = AbstractExitCallInterceptor.debugFlag;
    log.info(logMessages[5] + propertyName + logMessages[4] + propertyValue + "");
    // Each key is compared in turn; with the flag at zero, a matching key applies only its own
    // rule and returns.
    if (propertyName.equals(httpKey)) {
      applyHttpRules(propertyValue);
      if (flag == 0) {
        return;
      }
    }
    if (propertyName.equals(backendKey)) {
      applyBackendRules(propertyValue);
      if (flag == 0) {
        return;
      }
    }
    if (propertyName.equals(customKey)) {
      applyCustomRules(propertyValue);
      if (flag == 0) {
        return;
      }
    }
    if (propertyName.equals(enabledKey))
      applyEnabled(propertyValue);
  }

  private void applyCustomRules(String ruleNames)
  {
    int flag = AbstractExitCallInterceptor.debugFlag;
    // Clearing first means types absent from the new value stop being collected. `customCollect`
    // is not cleared here.
    this.queueCollect = false;
    this.rpcCollect = false;
    this.jdbcCollect = false;
    this.jmsCollect = false;
    this.mailCollect = false;
    // An empty value leaves the cleared flags as they are and the name set unchanged.
    if (StringUtils.isEmpty(ruleNames)) {
      return;
    }
    Tokenizer tokens = StringUtils.tokenize(ruleNames, "");

    while (tokens.hasMoreTokens()) { String str = tokens.nextToken().trim();
      try {
        // A name-list token replaces `customNames` with the listed names and skips type parsing
        // for that token.
        if (str.startsWith(customTypeName)) {
          List<String> items = splitList(str);
          Set<String> arrayList = new HashSet<>(items.size());
          for (String s : items) {
            arrayList.add(s);
            if (flag != 0) break;
          }
          this.customNames = arrayList;
          log.info(logMessages[7] + this.customNames);
          if (flag == 0)
          {
            continue;
          }
        }

        // The token is reduced by `StringUtils.getPackageName` before being turned into an exit
        // point type.
        str = StringUtils.getPackageName(str);
        TransactionExitPointType type = toExitPointType(str);
        log.info(EnumUtils.enumNameCopy(type, type) + logMessages[8]);
        // without the flag only the matching type is set; with it the cases fall through
        switch (ExitPointTypeSwitchMap.caseIndex[type.ordinal()]) { case 4:
        case 5:
        case 7:
          this.queueCollect = true;
          if (flag == 0)
            break;
        case 8:
          this.rpcCollect = true;
          if (flag == 0)
            break;
        case 9:
        case 10:
          this.jdbcCollect = true;
          if (flag == 0)
            break;
        case 11:
          this.jmsCollect = true;
          if (flag == 0)
            break;
        case 12:
          this.mailCollect = true;
          if (flag == 0)
            break;
        case 13:
          this.customCollect = true;
          if (flag == 0)
            break;
        case 3:
        case 6:
        default:
          log.info(logMessages[6] + str);
        }
      }
      catch (Exception e) {
        // A token that fails to parse or dispatch is logged and skipped, so later tokens are still
        // applied.
        log.warn(logMessages[6] + str);
      }
      if (flag != 0)
      {
        break;
      }
    }
  }

  private static TransactionExitPointType toExitPointType(String typeName) {
    return EnumUtils.parseEnum(TransactionExitPointType.class, typeName);
  }

  private List<String> splitList(String rule) {
    // Drops the leading type name plus one separator character; if that name were six characters
    // long, the list would start at index 7 of the rule.
    rule = rule.substring(EnumUtils.enumName(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM).length() + 1);
    return StringUtils.splitToList(rule, "");
  }

  private void applyEnabled(String enabledValue) {
    // Reset first so an empty value restores the default; otherwise "true" in any case gives true
    // and any other text gives false.
    this.enabled = true;
    if (StringUtils.isEmpty(enabledValue)) {
      return;
    }
    boolean parsed = Boolean.parseBoolean(enabledValue);
    this.enabled = parsed;
  }

  private void applyHttpRules(String ruleNames) {
    int flag = AbstractExitCallInterceptor.debugFlag;
    // All detection flags are cleared so the new value defines the whole set of enabled groups.
    this.webEnabled = false;
    this.cacheEnabled = false;
    this.queueEnabled = false;
    this.rpcEnabled = false;
    this.jdbcEnabled = false;
    this.jmsEnabled = false;
    this.mailEnabled = false;
    if (StringUtils.isEmpty(ruleNames)) {
      return;
    }
    Tokenizer tokens = StringUtils.tokenize(ruleNames, "");

    while (tokens.hasMoreTokens()) { String str = tokens.nextToken().trim();
      try {
        if (str.startsWith(customTypeName)) {
          List<String> items = splitList(str);
          Set<String> arrayList = new HashSet<>(items.size());
          for (String s : items) {
            arrayList.add(s);
            if (flag != 0) break;
          }
          this.httpNames = arrayList;
          log.info(logMessages[11] + this.httpNames);
          if (flag == 0)
          {
            continue;
          }
        }

        str = StringUtils.getPackageName(str);
        // Either alias is rewritten to the `WEB_SERVICE` enum name so it parses to that type.
        if ((str.equals(webServiceAliasA)) || (str.equals(webServiceAliasB))) {
          str = EnumUtils.enumName(TransactionExitPointType.WEB_SERVICE, TransactionExitPointType.WEB_SERVICE);
        }
        TransactionExitPointType type = toExitPointType(str);
        log.info(EnumUtils.enumNameCopy(type, type) + logMessages[9]);
        // Case 13 and case 6 have no detection flag here, so those types reach the default branch
        // and are only logged.
        switch (ExitPointTypeSwitchMap.caseIndex[type.ordinal()]) { case 1:
        case 2:
          this.webEnabled = true;
          if (flag == 0)
            break;
        case 3:
          this.cacheEnabled = true;
          if (flag == 0)
            break;
        case 4:
        case 5:
        case 7:
          this.queueEnabled = true;
          if (flag == 0)
            break;
        case 8:
          this.rpcEnabled = true;
          if (flag == 0)
            break;
        case 9:
        case 10:
          this.jdbcEnabled = true;
          if (flag == 0)
            break;
        case 11:
          this.jmsEnabled = true;
          if (flag == 0)
            break;
        case 12:
          this.mailEnabled = true;
          if (flag == 0)
            break;
        case 6:
        default:
          log.info(logMessages[10] + str);
        }
      }
      catch (Exception e) {
        log.warn(logMessages[10] + str);
      }
      if (flag != 0)
      {
        break;
      }
    }
  }

  private void applyBackendRules(String ruleNames) {
    int flag = AbstractExitCallInterceptor.debugFlag;
    // Clearing first means only the types named in the new backend value are reported in detail.
    this.webDetailed = false;
    this.cacheDetailed = false;
    this.queueDetailed = false;
    this.rpcDetailed = false;
    this.jdbcDetailed = false;
    this.jmsDetailed = false;
    this.mailDetailed = false;
    if (StringUtils.isEmpty(ruleNames)) {
      return;
    }
    Tokenizer tokens = StringUtils.tokenize(ruleNames, "");

    while (tokens.hasMoreTokens()) { String str = tokens.nextToken().trim();
      try {
        if (str.startsWith(customTypeName)) {
          List<String> items = splitList(str);
          Set<String> arrayList = new HashSet<>(items.size());
          for (String s : items) {
            arrayList.add(s);
            if (flag != 0) break;
          }
          this.backendNames = arrayList;
          log.info(logMessages[3] + this.backendNames);
          if (flag == 0)
          {
            continue;
          }
        }

        str = StringUtils.getPackageName(str);
        // Same alias mapping as in `applyHttpRules`, so both properties accept the same web
        // service names.
        if ((str.equals(webServiceAliasA)) || (str.equals(webServiceAliasB))) {
          str = EnumUtils.enumName(TransactionExitPointType.WEB_SERVICE, TransactionExitPointType.WEB_SERVICE);
        }
        TransactionExitPointType type = toExitPointType(str);
        log.info(logMessages[1] + EnumUtils.enumNameCopy(type, type) + logMessages[0]);
        // Maps the parsed type to its detail flag; types without a flag fall to the default log
        // line.
        switch (ExitPointTypeSwitchMap.caseIndex[type.ordinal()]) { case 1:
        case 2:
          this.webDetailed = true;
          if (flag == 0)
            break;
        case 3:
          this.cacheDetailed = true;
          if (flag == 0)
            break;
        case 4:
        case 5:
        case 7:
          this.queueDetailed = true;
          if (flag == 0)
            break;
        case 8:
          this.rpcDetailed = true;
          if (flag == 0)
            break;
        case 9:
        case 10:
          this.jdbcDetailed = true;
          if (flag == 0)
            break;
        case 11:
          this.jmsDetailed = true;
          if (flag == 0)
            break;
        case 12:
          this.mailDetailed = true;
          if (flag == 0)
            break;
        case 6:
        default:
          log.info(logMessages[2] + str);
        }
      }
      catch (Exception e) {
        log.warn(logMessages[2] + str);
      }
      if (flag != 0)
      {
        break;
      }
    }
  }

  // first step of decoding an obfuscated string constant
  private static char[] prepare(String s)
  {
    // Only a one-character input is altered here before `decode`.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x70;
    }
    return chars;
  }

  // xors each character with a rotating five-value key
  private static String decode(char[] chars)
  {
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
      case 0:
        key = 120;
        break;
      case 1:
        key = 89;
        break;
      case 2:
        key = 34;
        break;
      case 3:
        key = 102;
        break;
      default:
        key = 112;
        break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning makes equal constants share one `String` instance.
    return new String(chars).intern();
  }
}
