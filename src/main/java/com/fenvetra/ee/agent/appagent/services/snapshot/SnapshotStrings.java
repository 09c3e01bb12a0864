/*
 * Holds three shared constants, each built once in the static initializer by running a literal
 * through the same five-position XOR key loop and interning the result.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

public class SnapshotStrings {
   public static final String decodedFirst;
   public static final String decodedSecond;
   public static final String decodedThird;

   // Each value is XOR-decoded with a repeating five-value key.
   static {
      char[] chars = "".toCharArray();
      for (int i = 0; i < chars.length; ++i) {
         int key;
         switch (i % 5) {
         case 0:
            key = 22;
            break;
         case 1:
            key = 97;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 59;
            break;
         default:
            key = 114;
            break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      // Interning makes the constant share the JVM string pool's instance of any equal string.
      decodedFirst = (new String(chars)).intern();

      // This block assigns decodedThird and the next assigns decodedSecond, so field names do not
      // follow block order; each final field is still assigned exactly once.
      chars = "".toCharArray();
      for (int i = 0; i < chars.length; ++i) {
         int key;
         switch (i % 5) {
         case 0:
            key = 22;
            break;
         case 1:
            key = 97;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 59;
            break;
         default:
            key = 114;
            break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      decodedThird = (new String(chars)).intern();

      chars = "".toCharArray();
      for (int i = 0; i < chars.length; ++i) {
         int key;
         switch (i % 5) {
         case 0:
            key = 22;
            break;
         case 1:
            key = 97;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 59;
            break;
         default:
            key = 114;
            break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      decodedSecond = (new String(chars)).intern();
   }
}
