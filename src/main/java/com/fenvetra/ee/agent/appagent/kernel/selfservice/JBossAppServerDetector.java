/*
 * Reports the JBoss server type when a live thread looks like a JBoss server thread. Such a
 * thread's name fully matches one of two regular expressions, and the outermost frame of its stack
 * has a class name matching the main-class pattern of the JBOSS constant. The static initializer
 * builds both patterns once, so detectAppServer can run on any call after class loading. Threads
 * come from the inherited getThreads, and the result is either JBOSS or null.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

class JBossAppServerDetector extends AppServerDetector {
   /**
    * Holds the two regexes filled by the static block. String.matches needs the whole thread name
    * to match, not a substring.
    */
   private static final String[] threadNamePatterns;
   private static final String stackClassPattern;

   @Override
   AppServerTypeBasedOnMainClass detectAppServer() {
      // When this flag is zero, the scan covers every thread and pattern and returns at the first
      // match. When it is nonzero, each loop stops after its first pass, so only threads[0] and
      // the first pattern are tried.
      int controlFlag = SelfServiceIdentity.controlFlag;
      AppServerTypeBasedOnMainClass detected = null;
      Thread[] threads = this.getThreads();
      int threadCount = threads.length;
      int threadIndex = 0;

      while(threadIndex < threadCount) {
         Thread thread = threads[threadIndex];
         // Null slots in the thread array are skipped.
         if (thread != null) {
            String[] patterns = threadNamePatterns;
            int patternCount = patterns.length;
            int patternIndex = 0;

            while(patternIndex < patternCount) {
               String pattern = patterns[patternIndex];
               if (thread.getName().matches(pattern)) {
                  // A thread not yet started or already terminated yields an empty array, which
                  // the length check rejects.
                  StackTraceElement[] stackTrace = thread.getStackTrace();
                  // The outermost frame identifies the thread's entry class.
                  if (stackTrace != null && stackTrace.length > 0 && stackTrace[stackTrace.length - 1].getClassName().matches(stackClassPattern)) {
                     detected = AppServerTypeBasedOnMainClass.JBOSS;
                     if (controlFlag == 0) {
                        break;
                     }
                  }
               }

               ++patternIndex;
               if (controlFlag != 0) {
                  break;
               }
            }

            // Stops at the first thread that proves JBoss, so the remaining threads are not
            // inspected.
            if (detected != null && controlFlag == 0) {
               return detected;
            }
         }

         ++threadIndex;
         if (controlFlag != 0) {
            break;
         }
      }

      return detected;
   }

   static {
      // Each char is XORed with a key picked by its index modulo five. For example, index 7 gives
      // 7 % 5 = 2 and key 34. The same key cycle is used for both patterns.
      String[] patterns = new String[2];
      char[] firstChars = "".toCharArray();
      int firstIndex = 0;

      while(firstIndex < firstChars.length) {
         char current = firstChars[firstIndex];
         byte key;
         switch(firstIndex % 5) {
         case 0:
            key = 93;
            break;
         case 1:
            key = 10;
            break;
         case 2:
            key = 34;
            break;
         case 3:
            key = 10;
            break;
         default:
            key = 31;
         }

         firstChars[firstIndex] = (char)(current ^ key);
         ++firstIndex;
      }

      patterns[0] = (new String(firstChars)).intern();
      char[] secondChars = "".toCharArray();
      int secondIndex = 0;

      while(secondIndex < secondChars.length) {
         char current = secondChars[secondIndex];
         byte key;
         switch(secondIndex % 5) {
         case 0:
            key = 93;
            break;
         case 1:
            key = 10;
            break;
         case 2:
            key = 34;
            break;
         case 3:
            key = 10;
            break;
         default:
            key = 31;
         }

         secondChars[secondIndex] = (char)(current ^ key);
         ++secondIndex;
      }

      patterns[1] = (new String(secondChars)).intern();
      threadNamePatterns = patterns;
      // Taken from the enum, so this detector and the enum share one definition of the JBoss entry
      // class.
      stackClassPattern = AppServerTypeBasedOnMainClass.JBOSS.getMainClassPattern();
   }
}
