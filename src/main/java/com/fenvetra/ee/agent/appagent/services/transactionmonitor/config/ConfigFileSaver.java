/*
 * Writes a configuration XML element either into the agent's config snapshot or to the file at
 * filePath, creating the parent directory first through ConfigDirectoryHelper. filePath is fixed
 * at construction, and the static logger is shared with that helper, which reads both fields
 * directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigSnapshotter;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.matchrule.ConfigProcessor;
import com.fenvetra.ee.util.ElementNameUtil;
import com.fenvetra.ee.util.XmlConfigException;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;

public class ConfigFileSaver implements ConfigProcessor {
   String filePath;
   static Logger logger;
   private static final String[] encodedStrings = {decode(toDecodeBuffer("")),
         decode(toDecodeBuffer(""))};

   static {
      logger = Logger.getLogger(decode(toDecodeBuffer("")));
   }

   public ConfigFileSaver(String filePath) {
      this.filePath = filePath;
   }

   /**
    * Returns the element it was given on every path that does not throw; an XmlConfigException is
    * logged as a warning and not rethrown, so a failed write shows only in the log.
    */
   public Element saveElement(Element element) throws XmlConfigException, IOException {
      try {
         // In snapshot mode the serialized XML is stored and, when controlFlag is 0, the method
         // returns before any file is touched.
         if (AgentKernel.getInstance().isConfigSnapshotMode()) {
            ConfigSnapshotter.store(ElementNameUtil.toXmlString(element));
            if (ConfigConstants.controlFlag == 0) {
               return element;
            }
         }

         logger.info(encodedStrings[0] + this.filePath);
         // The directory has to exist before writeToFile runs, so this call must stay ahead of the
         // write.
         ConfigDirectoryHelper.ensureParentDirectory(this);
         ElementNameUtil.writeToFile(element, this.filePath);
      } catch (XmlConfigException e) {
         logger.warn(encodedStrings[1], e);
      }

      return element;
   }

   // First step of decoding a string constant: single characters get an extra mask.
   private static char[] toDecodeBuffer(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         // A one-character constant is masked twice: first with 0x5b here, then with 117 in
         // decode, because index 0 uses that key.
         chars[0] ^= 0x5b;
      }
      return chars;
   }

   // Second step of decoding a string constant: rotating XOR key.
   private static String decode(char[] chars) {
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
         case 0:
            key = 117;
            break;
         case 1:
            key = 89;
            break;
         case 2:
            key = 93;
            break;
         case 3:
            key = 27;
            break;
         default:
            key = 91;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      return new String(chars).intern();
   }
}
