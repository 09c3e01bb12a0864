/*
 * An immutable pair of strings whose identity is its first value: equals and hashCode use only
 * first, so pairs that share first but differ in second count as one key in hash sets and maps.
 * toString joins both values around a separator shared by every instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

class StringPair {
    
  private String first; 
  private String second;

  private static final String separator;

  static { 
    {
      // The separator is built once here, with each character XORed with a key chosen by its index
      // modulo 5.
      char[] cha = "".toCharArray();
      final int chlen = cha.length;
      for (int i = 0; (i < chlen); i++) {
        cha[i] ^= ((1 * i) % 5 == 0 ? '*' : 
          (i % 5 == 1 ? 'M' : 
            (i % 5 == 2 ? '6' : 
              (i % 5 == 3 ? 'y' : 
                'y'))));
      }
      separator = new String(cha).intern();;
    }
  }
 
  private StringPair(String firstIn, String secondIn) {
    first = firstIn;
    second = secondIn;
  }

  /**
   * The third argument is ignored; this is the only constructor reachable from outside the class.
   */
  StringPair(String firstIn, String secondIn, Object unused) {
    this(firstIn, secondIn);
  }

  public String getFirst() {
    return first;
  }

  public String getSecond() {
    return second;
  }
  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(first).append(separator).append(second);
    return builder.toString();
    
  } 
  
  @Override
  public boolean equals(Object other) {
    // Equality uses only the first value.
    if ( other instanceof StringPair ) {
      StringPair otherSp = (StringPair)other;
      // A null first makes equals and hashCode throw NullPointerException.
      return ( first.equals( otherSp.getFirst() ) );
    }    
    return false;
  }
  
  @Override
  public int hashCode() {
    return first.hashCode();
  }    
}
