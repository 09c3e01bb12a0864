/*
 * Holds where an RMI call goes: a host, an optional port and a type label. The constructor fixes
 * all three plus an identifier string built from them, and no instance field changes afterwards.
 * The interceptors build one per lookup and fall back to the shared UNKNOWN instance. RmiExitCall
 * reports getIdentifier as the call's URL property. The static block must set strings and logger
 * before constructing UNKNOWN, because the constructor reads both.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RmiEndpoint
{
    private static final String[] strings;

    private static final String unknownType;
    private static final String unknownHost;

    private static final Logger logger;
    private final String host;
    private final String port;
    private final String type;
    private final String identifier;

    /**
     * Fallback returned by RmiExitCall.getEndpoint when a lookup gives null, and by
     * RmiSocketExitCall.lookupEndpoint on any failure.
     */
    public static RmiEndpoint UNKNOWN;
    static {
        strings = new String[5];
        unknownType = decodeString(prepareChars(""));
        unknownHost = decodeString(prepareChars(""));
        strings[ 0 ] = decodeString(prepareChars(""));
        strings[ 1 ] = decodeString(prepareChars(""));
        strings[ 2 ] = decodeString(prepareChars(""));
        strings[ 3 ] = decodeString(prepareChars(""));
        strings[ 4 ] = decodeString(prepareChars(""));
        logger = Logger.getLogger((decodeString(prepareChars("")))
        );
        // Built last because the constructor calls logger.isDebugEnabled. Placed earlier, logger
        // would still be null and throw NullPointerException.
        UNKNOWN = new RmiEndpoint(unknownHost, null, unknownType);
    }

    public RmiEndpoint(String host, String port, String type)
    {
        this.host = host;
        this.port = port;
        this.type = type;

        // With no port the identifier is type, slot 0 and host; otherwise the port is appended as
        // well. RmiSocketExitCall passes String.valueOf of an int, so its port is never empty and
        // is always included.
        if (StringUtils.isEmpty(port))
            this.identifier = type + strings[0] + host;
        else
            this.identifier = type + strings[0] + host + "" + port;
        // Every construction, including UNKNOWN's, logs the full toString at debug level.
        if (logger.isDebugEnabled())
            logger.debug(strings[1]+toString());

    }

    public String getHost()
    {
        return host;
    }

    public String getPort()
    {
        return port;
    }

    public String getType()
    {
        return type;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        // Each field follows its label and is closed by a single quote. A null port prints as
        // "null", because StringBuilder appends null that way.
        sb.append(strings[3]).append(host).append('\'');
        sb.append(strings[2]).append(port).append('\'');
        sb.append(strings[4]).append(type).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Only one-character input is pre-XORed with 117. With decodeString's index-0 key of 70, the
     * net effect is 117^70 = 51.
     */
    private static char[] prepareChars(String s){
        char[] chars = s.toCharArray();
        if (chars.length == 1) { chars[0] =(char)(chars[0]^117); }
        return chars;
    }
    /**
     * Keys cycle by index mod 5 through 70, 2, 4, 61, 117; for example, index 9 uses 9%5 = 4, so
     * key 117. Results are interned.
     */
    private static String decodeString(char[] chars){
        int key;
        for (int i=0,x=chars.length;i<x;i++){
          switch (i%5) {
              case 0: key = 70;   break;

              case 1:   key=2;  break;
              case 2:  key=4;   break;
              case 3:  key=61;   break;

              default: key=117; break;

          }
          chars[i] =(char)(chars[i]^key);
      }
        return (new String(chars)).intern();
    }



}
