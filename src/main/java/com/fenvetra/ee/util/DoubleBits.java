/*
 * Static helpers that return a double's IEEE 754 long bits and round a double by formatting it
 * with DecimalFormat and parsing the text back.
 */
package com.fenvetra.ee.util;

import java.text.DecimalFormat;

public class DoubleBits
{
  private static final String pattern = "".intern();
  public static long toLongBits(double d) {
    return Double.doubleToLongBits(d);
  }

  public static double round(double precise) {
    DecimalFormat format = new DecimalFormat(pattern);
    return Double.valueOf(format.format(precise)).doubleValue();
  }
}
