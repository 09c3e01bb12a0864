/*
 * Accepts a class candidate only when it carries one particular annotation and its name starts
 * with neither of two excluded prefixes. Both strings are rebuilt on each call by the XOR helper.
 * The static ServiceMonitorConfigurer.toggleState can limit the annotation scan to the first
 * entry. All instances compare equal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;

class InternalPrefixFilter extends BaseMatcher
{
  @Override
  public boolean matches(ClassCandidate candidate)
  {
    // When true, only the first annotation is examined, so the required annotation in a later
    // position is missed.
    boolean loopBreakerToggle = ServiceMonitorConfigurer.toggleState;
    


    boolean hasAnnotation = false;
    String[] annotations = candidate.getAnnotations();
    // A null annotation array leaves hasAnnotation false, so the candidate is rejected.
    if (annotations != null) {
      for (int index = 0; index < annotations.length; index++) { String annotation = annotations[index];
        if (doDumb("").equals(annotation)) {
          hasAnnotation = true;
        }
        if (loopBreakerToggle)
          break;
      }
    }
    if (!hasAnnotation) {
      return false;
    }
    

    String name = candidate.getClassName();
    


    // Checked only after the annotation test passes; either prefix rejects the class.
    if ((name.startsWith(doDumb(""))) || (name.startsWith(doDumb(""))))
    {
      return false;
    }
    return true;
  }
  
  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String doDumb(String str) {
    char[] charz = str.toCharArray();
    for (int i = 0; i < charz.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 29; break;
        case 1: key = 109; break;
        case 2: key = 33; break;
        case 3: key = 115; break;
        default: key = 107; break;
      }
      charz[i] = ((char)(charz[i] ^ key));
    }
    String ints = new String(charz);
    return ints.intern();
  }
  



  /**
   * Set once in the constructor; it plays no part in equals or hashCode.
   */
  final ServiceMonitorConfigurer owner;
  



  InternalPrefixFilter(ServiceMonitorConfigurer owner)
  {
    this.owner = owner;
  }
  
  @Override
  public boolean equals(Object o) {
    // Every instance equals every other one, whatever its owner, and hashCode agrees by hashing
    // the class alone.
    return (o != null) && (o.getClass().equals(getClass()));
  }
  
  @Override
  public int hashCode() {
    return getClass().hashCode();
  }
}
