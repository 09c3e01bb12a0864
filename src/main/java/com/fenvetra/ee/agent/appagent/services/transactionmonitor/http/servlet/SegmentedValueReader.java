/*
 * Joins property values read from a data object into one path-like string. The accessor is split
 * into segments once in the constructor. resolve then reads each segment through
 * PatternMatcher.readPropertyVia and appends the values in order. It gives up with null as soon as
 * any segment is missing or empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.util.string.StringUtils;

import java.util.Arrays;

public class SegmentedValueReader
{

  final PatternMatcher resolver;

  private static final String[] decodedStrings;

  private final String[] segments;

  public SegmentedValueReader(PatternMatcher patternMatcher, String accessor) {
    resolver = patternMatcher;
    // The segments are computed once here and reused by every resolve call.
    segments = accessor.split("");
  }

  /**
   * For two segments that read "/app" and "/list" the result is "/app/list"; if the second read is
   * null, the whole result is null. An empty segment array also gives null, because result is
   * never created.
   */
  public String resolve(Object data) {
    int skip = PatternMatcher.skipFlag;

    StringBuilder result = null;

    for (String segment : segments) {
      Object readValue = PatternMatcher.readPropertyVia(resolver, data, segment);

      // This early return also ensures that the charAt(0) check below never runs on an empty
      // string.
      if (readValue == null || StringUtils.isEmpty(String.valueOf(readValue))) {
        return null;
      }

      if (result == null) {
        result = new StringBuilder();
      }
      // values that do not start with '/' get an extra prefix
      if (String.valueOf(readValue).charAt(0) != '/') {
        result.append("");
      }
      result.append((Object) readValue);

      // a set skip flag ends the loop after the first segment
      if (skip != 0) {
        break;
      }
    }

    if (result != null) {
      return result.toString();
    }

    return null;
  }

  @Override
  public String toString() {
    // The two decoded prefixes come first, then the segment array, and a closing brace ends the
    // string.
    StringBuilder builder = new StringBuilder(decodedStrings[0]);
    builder.append(decodedStrings[1]).append(Arrays.toString(this.segments));

    builder.append('}');

    return builder.toString();
  }

  static {
    // Both entries of decodedStrings are produced here by XORing each character with a 5-character
    // repeating key and interning the result.
    char[] first = "".toCharArray();
    for (int i = 0, len = first.length; i < len; i++) {
      first[i] = (char) (first[i] ^ "\177J,N%".charAt(i % 5));
    }
    char[] second = "".toCharArray();
    for (int i = 0, len = second.length; i < len; i++) {
      second[i] = (char) (second[i] ^ "\177J,N%".charAt(i % 5));
    }

    decodedStrings = new String[] { new String(first).intern(), new String(second).intern() };
  }
}
