/*
 * Intercepts an RMI call whose first parameter carries both the called method and an attribute
 * map. It writes a correlation header into that map, names the target after the called method, and
 * builds an endpoint from a name read off the invoked object. RmiExitCall drives the sequence:
 * startSnapshot runs from onMethodBegin, and getTargetName and lookupEndpoint run when exit calls
 * or snapshots are recorded. The lookupEndpoint result is cached by the base class. Every method
 * name, map key and message comes from the static block, which runs before any of these calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;

public class RmiCorrelationExitCall extends RmiExitCall
{
    private static Logger logger;
    /**
     * Ten values filled once in the static block: slots 5 and 9 name no-arg methods called on
     * parameter 0, slot 2 one on the invoked object, slot 6 is the map key, slot 0 the endpoint
     * type, slot 3 the fallback target, and the rest are log text.
     */
    private static final String[] strings;
    private static final String displayName;
    private static final String displayDescription;

    @Override
    protected boolean isSnapshotCapable()
    {
        // Returning true makes RmiExitCall.onMethodBegin call startSnapshot whenever the
        // transaction monitor is enabled.
        return true;
    }
    
    static {
        // The array must exist before the slot assignments below; each value goes through
        // prepareChars and then decodeString.
        strings = new String[10];
        displayName = decodeString(prepareChars(""));
        displayDescription = decodeString(prepareChars(""));
        strings[ 0 ] = decodeString(prepareChars(""));
        strings[ 1 ] = decodeString(prepareChars(""));
        strings[ 2 ] = decodeString(prepareChars(""));
        strings[ 3 ] = decodeString(prepareChars(""));
        strings[ 4 ] = decodeString(prepareChars(""));
        strings[ 5 ] = decodeString(prepareChars(""));
        strings[ 6 ] = decodeString(prepareChars(""));
        strings[ 7 ] = decodeString(prepareChars(""));
        strings[ 8 ] = decodeString(prepareChars(""));
        strings[ 9 ] = decodeString(prepareChars(""));
        logger = Logger.getLogger( (decodeString(prepareChars("")))
        );
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment mee, TransactionContext2 snapshotContext)
    {
        // This read sits outside the try, so an empty parameter array throws to the caller instead
        // of being logged.
        final Object remote = mee.getParamValues()[0];

        try {
            // A result that is not a Map throws ClassCastException, and a null map throws on put.
            // Both are caught below.
            final Map attributeMap = (Map) ReflectionHelper.invokeNoArgMethod(remote, strings[9]);

            // onMethodBegin passes a null context, so in that path an empty header is built and
            // the key is still written.
            final String header = (snapshotContext != null) ? CorrelationHeaderBuilder.createHeaderFromContext(snapshotContext, snapshotContext.getCallContext())
                                                            : CorrelationHeaderBuilder.emptyHeader();
            attributeMap.put(strings[6], header);

            if (logger.isDebugEnabled()) {
                logger.debug(strings[8] + header + "");
            }
        } catch (Exception e) {
            // Failures in the lookup, header build or put are logged with the environment and not
            // rethrown.
            logger.error(strings[7] + mee, e);
        }
    }

    @Override
    protected String getTargetName(MethodExecutionEnvironment mee)
    {
        try {
            // The Method comes from a no-arg call on parameter 0, and the name is the declaring
            // class's simple name followed by the method name.
            Method m = (Method) ReflectionHelper.invokeNoArgMethod(mee.getParamValues()[0], strings[5]);
            StringBuilder sb = new StringBuilder();
            sb.append(m.getDeclaringClass().getSimpleName()).append("").append(m.getName());
            return sb.toString();
        } catch (ReflectionException re) {
            // Logging is skipped when the exception asks for it; either way the fixed name in slot
            // 3 is returned.
            if (!re.isLoggingSuppressed())
                logger.error(strings[4], re);
            return strings[3];
        }
    }

    @Override
    protected RmiEndpoint lookupEndpoint(MethodExecutionEnvironment mee)
    {
        try {
            // The name comes from the invoked object, not a parameter. String.valueOf turns a null
            // result into the text "null" rather than throwing. With no port, the identifier is
            // type and host only.
            String jndiName = String.valueOf(ReflectionHelper.invokeNoArgMethod(mee.getInvokedObject(), strings[2]));
            return new RmiEndpoint(jndiName, null, strings[0]);
        } catch (ReflectionException re) {
            if (!re.isLoggingSuppressed())
                logger.error(strings[1], re);
            // A null result makes RmiExitCall substitute RmiEndpoint.UNKNOWN and cache it, so a
            // failed lookup is not retried.
            return null;
        }
    }

    @Override
    public String getName()
    {
        return displayName;
    }

    @Override
    public String getDescription()
    {
        return displayDescription;
    }

    /**
     * Only single-character input is pre-XORed with 81. Together with decodeString's index-0 key
     * of 96, a one-character value ends up XORed with 81^96 = 49.
     */
    private static char[] prepareChars(String s){
        char[] chars = s.toCharArray();
        if (chars.length == 1) { chars[0] =(char)(chars[0]^81); }
        return chars;
    }
    /**
     * XORs each char in place with a key cycled by index mod 5 (96, 97, 99, 44, 81); for example,
     * index 7 uses 7%5 = 2, so key 99. Applying it twice restores the input, and intern returns
     * the pooled canonical instance.
     */
    private static String decodeString(char[] chars){
        int key;
        for (int i=0,x=chars.length;i<x;i++){
          switch (i%5) {
              case 0: key = 96;  break;
              case 1:  key=97;  break;
              case 2:   key=99;  break;
              case 3: key =44;   break;
              default: key =81; break;
          }
          chars[i] =(char)(chars[i]^key);
      }
        return (new String(chars)).intern();
    }

}
