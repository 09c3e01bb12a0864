/*
 * Accepts a class candidate when any of its names equals a fixed marker name, which is computed
 * once when the class loads. `matches` compares each candidate name against that marker. Every
 * instance compares equal to every other and shares one hash code, so instances are
 * interchangeable wherever matchers are compared or hashed. `JdbcDynamicClassTracker` passes one
 * instance as part of the exit-call configuration of both its transform rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;

class InstrumentedNameFilter extends BaseMatcher
{
   /**
    * Set once in the static initializer and read by every `matches` call.
    */
   private static final String markerName;

   static
   {
        // `xorString` rewrites this array in place and returns an interned `String` built from it.
        char[] xorc = "".toCharArray();
        markerName = xorString(xorc);
   }

   private InstrumentedNameFilter() {}

   @Override
   public boolean matches(ClassCandidate candidate) {
      String marker = InstrumentedNameFilter.markerName;
      String[] names = candidate.getNames();

      for (String name : names)
      {
         if (name.equals(InstrumentedNameFilter.markerName)) {
            return true;
         }
         if (JdbcInterceptorBase.debugFlag) return false;
      }

      return false;
   }

   @Override
   public int hashCode() {
      // Uses the `Class` object's hash, so every instance hashes the same, consistent with
      // `equals` treating all instances as equal.
      return InstrumentedNameFilter.class.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      // Any non-null `InstrumentedNameFilter` is equal to this one, whatever its construction
      // argument was.
      return (obj != null) && ((obj instanceof InstrumentedNameFilter));
   }

   // Accessor constructor; the argument is ignored.
   InstrumentedNameFilter(StatementCallback callback) {
      this();
   }

    // Decodes an XOR-obfuscated string with a five-value rotating key.
    private static String xorString(char[] charsToXor) {
        char[] xorChars = charsToXor;
        int xorLen = charsToXor.length;
        for (int n = 0; n < xorLen; ++n) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 29;
                    break;
            }
            xorChars[n] = (char)(xorChars[n] ^ key);
        }
        String xorName = new String(charsToXor).intern();
        return xorName;
    }
}
