/*
 * Makes sure the directory that will hold a ConfigFileSaver's target file exists, logging through
 * the saver's shared logger with message text taken from a table of decoded constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import java.io.File;

public class ConfigDirectoryHelper {
   private static final String[] encodedStrings = {decode(""), decode(""), decode("")};

   // Decodes a string constant with a rotating XOR key.
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         // The key repeats every five positions; for example, index 7 gives 7 % 5 = 2 and key 64.
         switch (index % 5) {
         case 0:
            key = 101;
            break;
         case 1:
            key = 27;
            break;
         case 2:
            key = 64;
            break;
         case 3:
            key = 109;
            break;
         default:
            key = 18;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      return new String(chars).intern();
   }

   static void ensureParentDirectory(ConfigFileSaver saver) {
      File file = new File(saver.filePath);
      // filePath must have a parent component, because getParentFile() returns null for a bare
      // file name; if the directory already exists, nothing is logged.
      if (!file.getParentFile().exists()) {
         if (file.getParentFile().mkdirs()) {
            ConfigFileSaver.logger.info(encodedStrings[1] + file.getParentFile().getAbsolutePath() + encodedStrings[0]);
            // After a successful mkdirs the method returns only when controlFlag is 0; a failed
            // mkdirs, or a nonzero flag, falls through to the second message.
            if (ConfigConstants.controlFlag == 0) {
               return;
            }
         }

         ConfigFileSaver.logger.info(encodedStrings[2] + file.getParentFile().getAbsolutePath() + "");
      }

   }
}
