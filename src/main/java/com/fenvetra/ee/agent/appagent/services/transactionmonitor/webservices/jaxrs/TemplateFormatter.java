/*
 * Implements the naming scheme that turns an HTTP request context into a transaction name by
 * running it through the currently active template segments from UriTemplateConfig. Each segment
 * appends its piece to one StringBuilder in list order, and then the result is repeatedly searched
 * for one configured string, with the character at the start of each match deleted. Contexts that
 * are not HttpRequestContext are logged at info and yield null. The shared
 * HttpRequestContext.toggleCounter is read once per call; while it is zero, every segment runs and
 * the removal loop runs to completion.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

/**
 * Builds a business transaction name from the active URI template segments.
 */
public class TemplateFormatter implements NamingScheme
{
    private static final Logger logger;
    
    private static final String[] decodedStrings = new String[]{decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }
        
    /**
     * namingProperties is not read here; the result depends only on the context and the active
     * segment list.
     */
    public String resolveName(TransactionContext3 context, Map<String, String> namingProperties)
    {
        // Read once so both loops below see the same value; when it is non-zero, each loop stops
        // after its first pass.
        final int tamperCheck = HttpRequestContext.toggleCounter;
        if ( context instanceof HttpRequestContext) {
            HttpRequestContext httpContext = (HttpRequestContext)context;
            if (logger.isDebugEnabled() ) {
                logger.debug(decodedStrings[3] + httpContext.toString());
                logger.debug(decodedStrings[2] +
                        StringUtils.describeArguments(UriTemplateConfig.getActiveParsers().toArray()));
            }
            StringBuilder builder = new StringBuilder();
            // The active list is volatile and can be swapped between calls, so the loop holds this
            // one reference for its whole run.
            List<TemplateSegment> segments = UriTemplateConfig.getActiveParsers();
            for (int i = 0; i < segments.size(); i++) {
                TemplateSegment segment = segments.get(i);
                segment.appendTo(httpContext, builder);
                if (tamperCheck != 0) break;
            }
            
            int index;
            // Each pass deletes only the first character of the earliest match and then searches
            // again from the start; the loop ends once indexOf returns -1.
            while ( (index = builder.indexOf(decodedStrings[0])) != -1  ) {
                builder.deleteCharAt(index);
                if (tamperCheck != 0) break;
            }
            
            return builder.toString();
        }
        
        // Non-HTTP contexts produce null instead of a name.
        logger.info(decodedStrings[1]);
        return null;
        
    }

    /**
     * A one-character input is XORed with a fixed key; other lengths are returned unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x14;
        }
        return chars;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5 and returns the interned
     * string.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
