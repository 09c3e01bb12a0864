/*
 * Holds the live call stack settings that CallStackConfigListener writes. Numeric limits live in
 * Counter and BooleanFlag holders. Package and prefix lists live in volatile arrays that each
 * update replaces with a newly built array. The setters turn incoming lists into arrays of
 * prefixes, and the predicate methods test class or method names with startsWith against those
 * arrays or against the tables in CallStackPackageFilters. shouldCapture chooses between a plain
 * prefix test and a walk of caller stack frames, depending on hotspotsEnabled.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.BooleanFlagState;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.Serializable;

public class CallStackSettings implements Serializable {   private static final long serialVersionUID = 1L;
 private static final boolean DEBUG_ENABLED = false;
 private static final Logger LOG;
 private static final int DEFAULT_MIN_DEPTH = 10;
 private static final int DEFAULT_MIN_DURATION = 50;
 private static final int DEFAULT_DEPTH_LIMIT = 10;
 private static final int DEFAULT_SAMPLING_LIMIT = 30;
 /**
  * A value of zero or below makes isSamplingExhausted true, and getDepthLimit(false) then falls
  * back to depthCounter.
  */
 private Counter samplingCounter;
 /**
  * Starts at 50, is raised to at least 10 by setDurationThreshold, and is returned by
  * getDepthLimit(true).
  */
 private Counter durationThreshold;
 public static final String EMPTY = "";
 private final String applicationName;
 /**
  * Starts at 10; read by getMaxDepth and by getDepthLimit once sampling is exhausted.
  */
 private Counter depthCounter;
 /**
  * Starts at 30; exposed through getDepthLimitCounter and setDepthLimit.
  */
 private Counter depthLimitCounter;
 private BooleanFlag rawSqlEnabled;
 /**
  * A shared zero-length array used for every empty list, so the scanning loops run zero times
  * instead of needing null checks.
  */
 private static String[] EMPTY_ARRAY;
 /**
  * Each update assigns a newly built array to these volatile fields, so a reader sees either the
  * old list or the new one as a whole.
  */
 private volatile String[] excludedPackages;
 private volatile String[] excludedPrefixes;
 private volatile String[] includedPackages;
 private volatile String[] includedPrefixes;
 private volatile int snapshotQuietTime;
 private volatile boolean hotspotsEnabled;
 /**
  * Indices 0, 1, 2, 4, 7 and 9 prefix list log lines, 5 and 6 log sampling changes, 3 and 8 are
  * the prefixes used by isFrameworkClass and matchesStackPrefix, 10 is looked up with
  * PropertyUtil.getProperty at construction, and 12 and 11 frame the max-depth log line.
  */
 private static final String[] ENCODED_STRINGS;
 
 static {
  ENCODED_STRINGS = new String[] {
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")) };
  LOG = Logger.getLogger(decodeString(toXorChars("")));
  // Assigned in the static block, before any constructor hands it to the four list fields.
  EMPTY_ARRAY = new String[0];
 }
 
 public CallStackSettings(String applicationName, int samplingCount) {
  super();
  depthCounter = new CounterState();
  depthLimitCounter = new CounterState();
  rawSqlEnabled = new BooleanFlagState();
  excludedPackages = EMPTY_ARRAY;
  excludedPrefixes = EMPTY_ARRAY;
  includedPackages = EMPTY_ARRAY;
  includedPrefixes = EMPTY_ARRAY;
  hotspotsEnabled = false;
  samplingCounter = new CounterState();
  // The duration threshold starts at 50 through the constructor argument; depth starts at 10 and
  // the depth limit at 30.
  durationThreshold = new CounterState( 50);
  depthCounter.setValue(10);
  depthLimitCounter.setValue(30);
  
  samplingCounter.setValue(samplingCount);
  this.applicationName = applicationName;
  // Hotspots start enabled only when the property named by ENCODED_STRINGS[10] exists, whatever
  // its value, which overrides the false set above.
  hotspotsEnabled = PropertyUtil.getProperty(ENCODED_STRINGS[10]) != null;
 }
 
 public void setMaxDepth(int value) {
  // Logs and stores only when the value differs, so repeating the same configuration produces no
  // log line.
  if(value != depthCounter.getValue()) {
   LOG.info(ENCODED_STRINGS[12]+depthCounter.getValue()+ENCODED_STRINGS[11]+value);
   depthCounter.setValue(value);
  }
 }
 
 public boolean isSamplingExhausted() {
  boolean ret;
  if(samplingCounter.getValue() <= 0) {
   ret = true;
  } else {
   ret = false;
  }
  return ret;
 }
 
 /**
  * With useThreshold false, returns samplingCounter while it is positive and depthCounter once it
  * is zero or below; for example, a sampling count of 0 with the default depth gives 10. With
  * useThreshold true it returns durationThreshold.
  */
 public int getDepthLimit(boolean useThreshold) {
  if(!useThreshold) {
   return isSamplingExhausted() ? depthCounter.getValue() : samplingCounter.getValue();
  }
  return durationThreshold.getValue();
 }

 public void setSamplingRate(String value) {
  boolean flag = AbstractCallStackSampler.shuttingDown;
  // Empty input sets the count to zero and returns, unless debug logging is enabled and
  // shuttingDown is true; in that case it falls through and parses the empty value with the
  // fallback 0.
  if(StringUtils.isEmpty(value)) {
   samplingCounter.setValue(0);
   if(!LOG.isDebugEnabled()) {
    return;
   }
   else {
    LOG.info(ENCODED_STRINGS[6]);
    if(!flag) {
     return;
    }
   }
  }
  // 0 is the fallback passed to StringUtils.getInt, and any stored value of zero or below makes
  // isSamplingExhausted true.
  samplingCounter.setValue(StringUtils.getInt(value, 0));
  if(LOG.isDebugEnabled()) {
   LOG.debug(ENCODED_STRINGS[5]+samplingCounter.getValue()+"");
  }

}

 public int getMaxDepth() {
  return depthCounter.getValue();
 }
 
 public void setDurationThreshold(String value) {
  // Uses 50 as the StringUtils.getInt fallback, then raises anything under 10 to 10; a parsed 3 is
  // stored as 10 and 75 stays 75.
  int threshold = StringUtils.getInt(value, 50);
  if(threshold < 10) {
   threshold = 10;
  }

  durationThreshold.setValue(threshold);
 }
 
 public int getDepthLimitCounter() {
  return depthLimitCounter.getValue();
 }
 
 public void setDepthLimit(int limit) {
  depthLimitCounter.setValue(limit);
 }
 
 public boolean isRawSqlEnabled() {
  return rawSqlEnabled.getValue();
 }
 
 public void setRawSqlEnabled(boolean enabled) {
  rawSqlEnabled.setValue(enabled);
 }
 
 public void setExcludedPackages(String[] packages) {
  excludedPackages = normalizePackages(packages);
  LOG.info(ENCODED_STRINGS[9]+CollectionUtil.arrayToString(excludedPackages));
 }
 
 public void setIncludedPackages(String[] packages) {
  includedPackages = normalizePackages(packages);
  LOG.info(ENCODED_STRINGS[7]+CollectionUtil.arrayToString(includedPackages));
 }
 
 /**
  * Returns EMPTY_ARRAY for null or empty input. Otherwise each entry is cut with substring, passed
  * through StringUtils.removeLastChar and given a suffix if it lacks one, keeping the input's
  * positions. An entry that throws is logged, and its slot stays null. While shuttingDown is true,
  * the loop stops after the first entry.
  */
 private String[] normalizePackages(String[] array) {
  boolean flag = AbstractCallStackSampler.shuttingDown;
  if(array == null || array.length == 0) {
   return EMPTY_ARRAY;
  }
  String[] normalized = new String[array.length];
  int index = 0;
  int length = array.length;
  while(index < length) {
   String entry = array[index];
   try {
    String head = entry.substring(0, entry.indexOf(""));
    String packageName = head.substring(head.indexOf("") + 1);
    if(LOG.isDebugEnabled()) {
     LOG.debug(ENCODED_STRINGS[1]+packageName);
    }
    String prefix = StringUtils.removeLastChar(packageName);
    if(!prefix.endsWith("")) {
     prefix = prefix+"";
    }
    normalized[index] = prefix;
   }
   catch(Exception e) {
    LOG.warn(ENCODED_STRINGS[0]+entry, e);
   }
   ++index;
   if(flag) {
    break;
   }
  }

  return normalized;
 }
 
 public void setExcludedPrefixes(String list) {
  excludedPrefixes = normalizePrefixes(list);
  LOG.info(ENCODED_STRINGS[4]+CollectionUtil.arrayToString(excludedPrefixes));
 }
 
 public void setIncludedPrefixes(String prefixList) {
  includedPrefixes = normalizePrefixes(prefixList);
  LOG.info(ENCODED_STRINGS[2]+CollectionUtil.arrayToString(includedPrefixes));
 }
 
 /**
  * Splits the list with StringUtils.split and shapes each part like normalizePackages does,
  * without the substring step. Empty input gives EMPTY_ARRAY, and while shuttingDown is true only
  * the first slot is filled.
  */
 private String[] normalizePrefixes(String list) {
  boolean flag = AbstractCallStackSampler.shuttingDown;
  if(StringUtils.isEmpty(list)) {
   return EMPTY_ARRAY;
  }
 
  String[] parts = StringUtils.split(list);
  String[] normalized = new String[parts.length];
  int index = 0;
  int length = parts.length;
  while(index < length) {
   String prefix = StringUtils.removeLastChar(parts[index]);
   if(!prefix.endsWith("")) {
    prefix = prefix+"";
   }

   normalized[index] = prefix;
   ++index;
   if(flag) {
    break;
   }
  }

  return normalized;
 }

 /**
  * Both checks are exact set membership, not prefix tests.
  */
 public boolean isIncludedPair(String packageName, String other) {
  boolean result;
  if((CallStackPackageFilters.EXCLUDED_PACKAGE_SET.contains(packageName)) && (CallStackPackageFilters.INCLUDED_PACKAGE_SET.contains(other))) {
   result = true;
  }
  else {
   result = false;
  }
  return result;
 }
 
 public boolean isIncludedClass(String className) {
  return startsWithIncludedPrefix(className);
 }

 public boolean isIncludedMethod(String className, String methodName) {
  // The class and method are joined with a dot, so class a.B with method run is tested as a.B.run,
  // and a prefix that ends inside the method part matches only that method.
  return startsWithIncludedPrefix(className + '.' + methodName);
 }

 /**
  * Inclusion overrides exclusion: a name is excluded only when it matches an excluded entry and no
  * included one. The frames and frameCount arguments are not read.
  */
 public boolean isExcludedFrame(String className, FrameSet<StackTraceElement> frames, int frameCount) {
  return startsWithExcludedPrefix(className) && !startsWithIncludedPrefix(className);
 }

 public boolean isExcludedPackageClass(String className) {
  return startsWithExcludedPrefix(className);
 }

 /**
  * Scans the package list first, then the prefix list, and returns on the first startsWith match.
  * shuttingDown is read once on entry; when it is true, each loop checks only its first element.
  */
 public boolean startsWithExcludedPrefix(String itemName) {
  boolean flag = AbstractCallStackSampler.shuttingDown;
  int index = 0;
  int length = excludedPackages.length;
  while(index < length) {
   if(itemName.startsWith(excludedPackages[index])) {
    return true;
   }
   ++index;
   if(flag) {
    break;
   }
  }
  index = 0;
  while(index < excludedPrefixes.length) {
   if(itemName.startsWith(excludedPrefixes[index])) {
    return true;
   }
   ++index;
   if(flag) {
    break;
   }
  }
  return false;
 }
 
 /**
  * Uses the same two-list scan as startsWithExcludedPrefix, but reads shuttingDown on every
  * iteration, so a change during the scan stops the loop.
  */
 public boolean startsWithIncludedPrefix(String itemName) {
  int index = 0;
  while(index < includedPackages.length) {
    if(itemName.startsWith(includedPackages[index])) {
     return true;
    }

    ++index;
    if(AbstractCallStackSampler.shuttingDown) {
     break;
    }
  }

  index = 0;
  while(index < includedPrefixes.length) {
    if(itemName.startsWith(includedPrefixes[index])) {
     return true;
    }

    ++index;
    if(AbstractCallStackSampler.shuttingDown) {
     break;
    }
  }

  return false;
 }
 
 /**
  * When hotspotsEnabled is true, the stack-walking match decides; otherwise name is tested against
  * CallStackPackageFilters.EXCLUDED_PREFIXES.
  */
 public boolean shouldCapture(String name, ReversedArray<StackTraceElement> stackTrace, int stackLength) {
  boolean result;
  if(hotspotsEnabled) {
   result = matchesStackPrefix(name, stackTrace, stackLength);
  } else {
   result = matchesPlainPrefix(name);
  }
  return result;
 }
 
 /**
  * While shuttingDown is false, the loop stops at the first entry that matches; while it is true,
  * only the first entry is examined.
  */
 private boolean matchesPlainPrefix(String className) {
  boolean flag = AbstractCallStackSampler.shuttingDown;
  boolean matched = false;
  int index = 0;
  while(index < CallStackPackageFilters.EXCLUDED_PREFIXES.length) {
   if(className.startsWith(CallStackPackageFilters.EXCLUDED_PREFIXES[index])) {
    matched = true;
    if(!flag) {
     break;
    }
   }
   ++index;
   if(flag) {
    break;
   }
  }

  return matched;
 }
 
 /**
  * A class that isExcludedClass accepts is rejected, and a framework class is accepted at once. A
  * class without the ENCODED_STRINGS[8] prefix, a maxDepth of zero or below, or a null stackTrace
  * gives false. Otherwise frames maxDepth - 1 down to 0 are walked; with maxDepth 3 that reads
  * positions 2, 1 and 0. An excluded frame ends the walk with false, and the first framework frame
  * returns true.
  */
 private boolean matchesStackPrefix(String className, ReversedArray<StackTraceElement> stackTrace, int maxDepth) {
  boolean flag = AbstractCallStackSampler.shuttingDown;
  boolean result = false;
  if(isExcludedClass(className)) {
   return false;
  }
  if(isFrameworkClass(className)) {
   result = true;
   if(!flag) {
    return result;
   }
  }

  if(!className.startsWith(ENCODED_STRINGS[8])) {
    return result;
  }

  if(maxDepth <= 0) {
   return result;
  }

  if(stackTrace == null) {
   return result;
  }

  // Walk the caller frames below the given position.
  for(maxDepth -= 1; maxDepth >= 0; --maxDepth) {
    String frameClassName = stackTrace.get(maxDepth).getClassName();
    if(isExcludedClass(frameClassName) && !flag) {
     return result;
    }

    if(isFrameworkClass(frameClassName)) {
      result = true;
      if(!flag) {
       return result;
      }
    }

    // When shuttingDown is true, the walk stops after the first frame and returns what that frame
    // set.
    if(!flag) {
     continue;
    }

    return result;
  }

  return result;
 }
  
 private boolean isFrameworkClass(String className) {
  // A single prefix test against ENCODED_STRINGS[3].
  return className.startsWith(ENCODED_STRINGS[3]);
 }
 
 /**
  * Scans CallStackPackageFilters.INCLUDED_PREFIXES, and treats shuttingDown the same way
  * matchesPlainPrefix does.
  */
 private boolean isExcludedClass(String className) {
  boolean flag = AbstractCallStackSampler.shuttingDown;
  boolean matched = false;
  int index = 0;
  while(index < CallStackPackageFilters.INCLUDED_PREFIXES.length) {
   if(className.startsWith(CallStackPackageFilters.INCLUDED_PREFIXES[index])) {
    matched = true;
    if(!flag) {
     break;
    }
   }
   ++index;
   if(flag) {
    break;
   }
  }

  return matched;
 }

 public String getApplicationName() {
  return applicationName;
 }
 
 /**
  * Stored with no bounds check; CallStackConfigListener.applyConfiguration supplies the value.
  */
 public void setSnapshotQuietTime(int snapshotQuietTime) {
  this.snapshotQuietTime = snapshotQuietTime;
 }
 
 public int getSnapshotQuietTime() {
  return snapshotQuietTime;
 }
 
 public void setHotspotsEnabled(boolean hotspotsEnabled) {
  this.hotspotsEnabled = hotspotsEnabled;
 }
 
 /**
  * XORs the character with 78 only when the string has exactly one character; other lengths pass
  * through unchanged.
  */
 private static char[] toXorChars(String value) {
  char[] chars = value.toCharArray();
  if(chars.length == 1) {
   chars[0] ^= 78;
  }
  return chars;
 }
 
 // Decodes an obfuscated string literal with a repeating five-value XOR key.
 private static String decodeString(char[] chars) {
  for(int index = 0; index < chars.length; index++) {
   int key;
   // The key repeats every five positions: 97, 82, 60, 78, 78. Positions 3 and 4 share 78, so
   // index 9 (9 % 5 = 4) also uses 78.
   switch(index % 5) {
    case 0:
     key = 97;
     break;
    case 1:
     key = 82;
     break;
    case 2:
     key = 60;
     break;
    case 3:
     key = 78;
     break;
    default:
     key = 78;
     break;
   }
   chars[index] = (char) (chars[index] ^ key);
  }
  
  return new String(chars).intern();
 }
}
