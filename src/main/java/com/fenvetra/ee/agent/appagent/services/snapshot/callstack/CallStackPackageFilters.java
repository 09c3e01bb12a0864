/*
 * Builds package name tables once, when the class is initialised, and CallStackSettings reads
 * them. CallStackSettings.matchesPlainPrefix scans EXCLUDED_PREFIXES, its isExcludedClass scans
 * INCLUDED_PREFIXES, and its isIncludedPair looks names up in the two sets.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import java.util.HashSet;
import java.util.Set;

class CallStackPackageFilters {
 /**
  * isIncludedPair requires its first argument to be an exact member of this set.
  */
 static final Set<String> EXCLUDED_PACKAGE_SET;
 /**
  * isIncludedPair requires its second argument to be an exact member of this set.
  */
 static final Set<String> INCLUDED_PACKAGE_SET;
 /**
  * A class name that starts with any entry makes matchesPlainPrefix return true.
  */
 static final String[] EXCLUDED_PREFIXES;
 /**
  * The same instance is also the first element of EXCLUDED_PREFIXES.
  */
 static final String FIRST_PREFIX;
 static final String DEFAULT_PREFIX;
 /**
  * A class name that starts with any entry makes matchesStackPrefix reject it.
  */
 static final String[] INCLUDED_PREFIXES;

 
 static {
  DEFAULT_PREFIX = decodeString(toXorChars(""));
  FIRST_PREFIX = decodeString(toXorChars(""));
  // The initial capacities are only sizing hints; the sets grow to hold every add below, and
  // duplicate values collapse into one entry.
  EXCLUDED_PACKAGE_SET = new HashSet<>(2);
  INCLUDED_PACKAGE_SET = new HashSet<>(3);
  // FIRST_PREFIX must already be assigned here, or the array would hold null in its first slot.
  EXCLUDED_PREFIXES = new String[] { FIRST_PREFIX, decodeString(toXorChars("")) };
  INCLUDED_PREFIXES = new String[] {
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")) };
  EXCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  INCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  INCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  EXCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  INCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  EXCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  EXCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  EXCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  INCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  EXCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  EXCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  INCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  EXCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  EXCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  INCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  INCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  EXCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
  INCLUDED_PACKAGE_SET.add(decodeString(toXorChars("")));
 }

 /**
  * XORs the character with 14 only when the string has exactly one character; other lengths pass
  * through unchanged.
  */
 private static char[] toXorChars(String value) {
  char[] chars = value.toCharArray();
  if(chars.length == 1) {
   chars[0] ^= 14;
  }
  return chars;
 }
 
 // Decodes an obfuscated string literal with a repeating five-value XOR key.
 private static String decodeString(char[] chars) {
  for(int index = 0; index < chars.length; index++) {
   int key;
   // The key repeats every five positions: 91, 19, 18, 38, 14. For example, index 6 gives 6 % 5 =
   // 1, so that character is XORed with 19.
   switch(index % 5) {
    case 0:
     key = 91;
     break;
    case 1:
     key = 19;
     break;
    case 2:
     key = 18;
     break;
    case 3:
     key = 38;
     break;
    default:
     key = 14;
     break;
   }
   chars[index] = (char) (chars[index] ^ key);
  }
  
  return new String(chars).intern();
 }
}
