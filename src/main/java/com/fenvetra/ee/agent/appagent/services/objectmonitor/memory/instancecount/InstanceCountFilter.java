/*
 * Holds the limits and name rules used for instance counting: a size limit, a depth limit, a set
 * of excluded classes and a set of included names. The include and exclude regular expressions are
 * compiled once in the constructor through StringSplitter.buildPattern. The static initializer
 * fills the default include and exclude sets before it builds DEFAULT, because construction reads
 * them. main prints whether DEFAULT's include pattern matches each entry of the strings array.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.util.string.StringSplitter;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class InstanceCountFilter {
  private static final int DEFAULT_SIZE;
  private static final int DEFAULT_DEPTH;

  private final int sizeLimit;
  private final int depthLimit;

  private final Set<String> excludedClasses;
  private final Set<String> includedNames;

  private final Pattern includedPattern;
  private final Pattern excludedPattern;
  public static final Set<String> DEFAULT_INCLUDED;
  public static final Set<String> DEFAULT_EXCLUDED;

  public static final InstanceCountFilter DEFAULT;

  private static final String[] strings = new String[]{
          decodeString(toXorChars("")),
          decodeString(toXorChars("")),
          decodeString(toXorChars("")),
          decodeString(toXorChars("")),
          decodeString(toXorChars("")),
          decodeString(toXorChars("")),
          decodeString(toXorChars(""))
  };


  static{
    DEFAULT_SIZE = 20;
    DEFAULT_DEPTH = 20;
    // The capacities with load factor 1.0 cover the entries added below, so neither set rehashes
    // during setup.
    DEFAULT_INCLUDED = new HashSet<String>(2, 1.0F);
    DEFAULT_EXCLUDED = new HashSet<String>(10, 1.0F);
    DEFAULT_INCLUDED.add(decodeString(toXorChars("")));
    DEFAULT_INCLUDED.add(decodeString(toXorChars("")));
    DEFAULT_EXCLUDED.add(decodeString(toXorChars("")));
    DEFAULT_EXCLUDED.add(decodeString(toXorChars("")));
    DEFAULT_EXCLUDED.add(decodeString(toXorChars("")));
    DEFAULT_EXCLUDED.add(decodeString(toXorChars("")));
    DEFAULT_EXCLUDED.add(decodeString(toXorChars("")));
    DEFAULT_EXCLUDED.add(decodeString(toXorChars("")));
    // Built last in the block because the constructor compiles patterns from DEFAULT_INCLUDED and
    // DEFAULT_EXCLUDED. Moving this above the adds would compile patterns from empty sets.
    DEFAULT = new InstanceCountFilter(DEFAULT_SIZE, DEFAULT_DEPTH, new HashSet(1), DEFAULT_INCLUDED);
  }

  /**
   * Keeps the given sets by reference, so the getters show later caller changes, but the patterns
   * are compiled here once and do not follow those changes. The include pattern comes from
   * includedNames with the flag true. The exclude pattern comes from the static DEFAULT_EXCLUDED
   * set with the flag false.
   */
  public InstanceCountFilter(int sizeLimit, int depthLimit, Set<String> excludedClasses, Set<String> includedNames){
    this.sizeLimit = sizeLimit;
    this.depthLimit = depthLimit;
    this.excludedClasses = excludedClasses;
    this.includedNames = includedNames;

    this.includedPattern = StringSplitter.buildPattern(this.includedNames, true);
    this.excludedPattern = StringSplitter.buildPattern(DEFAULT_EXCLUDED, false);
  }

  /**
   * Uses the default limits of 20 and shares the DEFAULT_INCLUDED set itself with DEFAULT and
   * every other instance made this way.
   */
  public InstanceCountFilter(Set<String> excludedClasses){
    this(DEFAULT_SIZE, DEFAULT_DEPTH, excludedClasses, DEFAULT_INCLUDED);
  }

  public int getSizeLimit(){
    return this.sizeLimit;
  }

  public int getDepthLimit(){
    return this.depthLimit;
  }

  public Set<String> getExcludedClasses(){
    return this.excludedClasses;
  }

  public Set<String> getIncludedNames(){
    return this.includedNames;
  }

  public Pattern getIncludedPattern(){
    return this.includedPattern;
  }

  public Pattern getExcludedPattern(){
    return this.excludedPattern;
  }

  /**
   * Returns the array from toCharArray, which decodeString may then change in place. Only a
   * one-character input has its char XORed with 0x52; any other length passes through unchanged.
   */
  private static char[] toXorChars(String value){
    char[] chars = value.toCharArray();

      if(chars.length == 1)chars[0] ^= 0x52;


    return chars;
  }

  /**
   * XORs each char in place with one of five key chars chosen by its index modulo 5, so index 7
   * uses the same key as index 2. The result is interned, so equal outputs share one String
   * instance.
   */
  private static String decodeString(char[] strn){
    for(int i = 0, n = strn.length; i < n; i++){
      char c = strn[i];
      switch(i % 5){
        case 0:
          c ^= '\\';
          break;
        case 1:
          c ^= '!';
          break;
        case 2:
          c ^= 'Y';
          break;
        case 3:
          c ^= 'm';
          break;
        default:
          c ^= 'R';
          break;
      }
      strn[i] = c;
    }
    return new String(strn).intern();
  }


  /**
   * Prints, for each strings entry in a fixed order, whether DEFAULT's include pattern matches it;
   * matches() needs the whole entry to match, not a substring.
   */
  public static void main(String [] argv){

    // check included pattern
    Pattern p = InstanceCountFilter.DEFAULT.getIncludedPattern();
    
    System.out.println(p.matcher(strings[4]).matches());
    System.out.println(p.matcher(strings[2]).matches());
    System.out.println(p.matcher(strings[6]).matches());
    System.out.println(p.matcher(strings[5]).matches());
    System.out.println(p.matcher(strings[0]).matches());
    System.out.println(p.matcher(strings[1]).matches());
    System.out.println(p.matcher(strings[3]).matches());
if(AFastMethodInterceptor.debugEnabled)
{
  InstanceCountHelper.counter++;
}
  }
}
