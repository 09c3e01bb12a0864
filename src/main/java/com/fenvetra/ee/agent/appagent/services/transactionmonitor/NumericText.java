/*
 * Holds an id together with a text value and caches the text's integer parse, made once in the
 * constructor. hasIntValue reports whether that parse gave a positive number. equals and hashCode
 * cover all three fields, and toString writes them between fixed labels.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.string.StringUtils;

public class NumericText
{
  private final int intValue;
  private final int id;
  private final String text;
  private static final String NUM_PREFIX = doDumb("");
  private static final String ID_SUFFIX = doDumb("");
  private static final String TEXT_PREFIX = doDumb("");
  


  public NumericText(int id, String text)
  {
    this.id = id;
    this.text = text;
    // Parsed once, with -1 passed as the fallback, so later reads never reparse the text.
    intValue = StringUtils.getInt(this.text, -1);
  }
  
  public boolean hasIntValue()
  {
    // Only positive values count, so the -1 fallback and a parsed 0 both report false.
    return intValue > 0;
  }
  
  public int getIntValue() {
    return intValue;
  }
  
  public int getId() {
    return id;
  }
  
  public String getText() {
    return text;
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) { return false;
    }
    NumericText that = (NumericText)o;
    
    // Compares the cached number as well as id and text; two null texts count as equal.
    if (intValue != that.intValue) return false;
    if (id != that.id) return false;
    if (text != null ? !text.equals(that.text) : that.text != null) return false;
    return true;
  }
  
  @Override
  public int hashCode() {
    // A worked example: intValue 5, id 2 and null text give (5*31+2)*31+0 = 4867.
    int result = intValue;
    result = 31 * result + id;
    result = 31 * result + (text != null ? text.hashCode() : 0);
    return result;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(NUM_PREFIX);
    sb.append(intValue);
    sb.append(ID_SUFFIX);
    sb.append(id);
    sb.append(TEXT_PREFIX);
    // The text is followed by a closing quote and the object by a closing brace; StringBuilder
    // writes a null text as null.
    sb.append(text).append('\'');
    sb.append('}');
    return sb.toString();
  }
  
  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String doDumb(String str) {
    char[] charz = str.toCharArray();
    for (int i = 0; i < charz.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 3; break;
        case 1: key = 124; break;
        case 2: key = 60; break;
        case 3: key = 5; break;
        default: key = 28; break;
      }
      // Each character is XORed with the key chosen by its position modulo 5, and the result is
      // interned.
      charz[i] = ((char)(charz[i] ^ key));
    }
    String ints = new String(charz);
    return ints.intern();
  }
}
