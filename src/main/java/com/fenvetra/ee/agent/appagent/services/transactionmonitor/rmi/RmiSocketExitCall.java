/*
 * Intercepts RMI calls made over sockets. Parameter 1 yields the remote reference, and parameter 0
 * carries the called method. lookupEndpoint follows a reflective chain down to an
 * InetSocketAddress: a connection from the invoked object, an unwrap, a field read, and a second
 * unwrap. The address's host and port form the endpoint. A reflection error, a failed cast or a
 * null address leaves RmiEndpoint.UNKNOWN. Snapshots are declined, so RmiExitCall.onMethodBegin
 * never reaches startSnapshot. Every name used in the chain is a static value set once in the
 * class initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

/**
 * RMI Exit call interceptor for RMI communication via Sockets.
 */
public class RmiSocketExitCall extends RmiExitCall {

    private static final String innerMethod;
    private static final String unknownTarget;
    private static final String displayName;
    private static final String displayDescription;
    private static final String[] strings;

    static Logger logger;

    /**
     * Names for the chain: connectionMethod is called on the invoked object, and innerMethod on
     * each unwrap. addressMethod is read as a field name, addressField is called as a no-arg
     * method, and paramField is called on parameter 1.
     */
    private static final String connectionMethod;
    private static final String methodField;
    private static final String paramField;
    private static final String addressMethod;
    private static final String addressField;
    private static final String spareKey;

    static {

        strings = new String[10];
        unknownTarget = xorDecrypt(toXorChars(""));
        displayDescription = xorDecrypt(toXorChars(""));



        displayName = xorDecrypt(toXorChars(""));
        methodField = xorDecrypt(toXorChars(""));
        addressField = xorDecrypt(toXorChars(""));
        spareKey = xorDecrypt(toXorChars(""));
        connectionMethod= xorDecrypt(toXorChars(""));
        innerMethod = xorDecrypt(toXorChars(""));
        addressMethod = xorDecrypt(toXorChars(""));
        paramField = xorDecrypt(toXorChars(""));

        strings[ 0 ] = xorDecrypt(toXorChars(""));
        strings[ 1 ] = xorDecrypt(toXorChars(""));
        strings[ 2 ] = xorDecrypt(toXorChars(""));
        strings[ 3 ] = xorDecrypt(toXorChars(""));
        strings[ 4 ] = xorDecrypt(toXorChars(""));
        strings[ 5 ] = xorDecrypt(toXorChars(""));
        strings[ 6 ] = xorDecrypt(toXorChars(""));
        strings[ 7 ] = xorDecrypt(toXorChars(""));
        strings[ 8 ] = xorDecrypt(toXorChars(""));
        strings[ 9 ] = xorDecrypt(toXorChars(""));
        logger = Logger.getLogger( xorDecrypt(toXorChars(""))
        );
    }

    // we cannot support snapshots for this type
    @Override
    protected boolean isSnapshotCapable() { return false; }
    /**
     * Throws instead of doing nothing; isSnapshotCapable returning false keeps onMethodBegin from
     * calling it.
     */
    @Override
    protected void startSnapshot(MethodExecutionEnvironment mee, TransactionContext2 snapshotContext) { throw new UnsupportedOperationException(strings[5]); }

    // gets target name from the method of the call
    @Override
    protected String getTargetName(MethodExecutionEnvironment mee) {
        try {
            // methodField names the no-arg method on parameter 0 that returns the Method. The name
            // is the declaring class's simple name followed by the method name.
            Method m = (Method) ReflectionHelper.invokeNoArgMethod(mee.getParamValues()[0], methodField);
            StringBuilder sb = new StringBuilder();
            sb.append(m.getDeclaringClass().getSimpleName()).append("").append(m.getName());
            return sb.toString();
        } catch (ReflectionException re) {
            if (!re.isLoggingSuppressed())
                logger.error(strings[4], re);
            // Reflection failures log unless suppressed and fall back to unknownTarget.
            return unknownTarget;
        }
    }

    // returns an endpoint from the socket address of the call
    @Override
    protected RmiEndpoint lookupEndpoint(MethodExecutionEnvironment mee) {
        logger.debug(strings[9]);
        // Starting from UNKNOWN means a null address or a caught exception returns it unchanged.
        RmiEndpoint result = RmiEndpoint.UNKNOWN;
        try {
            InetSocketAddress sockAddress = resolveSocketAddress(mee);
            if (sockAddress!=null) {
                // String.valueOf of the int port is never empty, so the identifier always includes
                // it. getHostName may perform a reverse name lookup.
                result = new RmiEndpoint(sockAddress.getHostName(), String.valueOf(sockAddress.getPort()), strings[6]);
                logger.debug(strings[8]);
                if (RmiFlags.state == 0) {
                    return result;
                }
            }
            logger.debug(strings[7]);
        } catch (ReflectionException re) {
            if (!re.isLoggingSuppressed())
                logger.error("", re);
        } catch (ClassCastException cce) {
            logger.error(cce);
        }
        return result;
    }

    // follows the connection objects of the call down to its socket address
    private InetSocketAddress resolveSocketAddress(MethodExecutionEnvironment mee) throws ReflectionException{
        // The debug flag is read once, so the class-name logs between steps cost only a boolean
        // check when debug is off.
        boolean debugIsOn = logger.isDebugEnabled();

        Object o = getConnection(mee);
        if (debugIsOn) { logger.debug(strings[3]+o.getClass().getName()); }
        Object  mobj = unwrapConnection(o);
        if (debugIsOn) { logger.debug(strings[0]+mobj.getClass().getName());  }
        mobj = unwrapChannel(mobj);
        if (debugIsOn) { logger.debug(strings[2]+mobj.getClass().getName()); }

        // innerMethod is applied a second time, now to the value read from the field, before the
        // address method is called.
        mobj = unwrapConnection(mobj);
        if (debugIsOn) { logger.debug(strings[1]+mobj.getClass().getName()); }

        // A result that is not an InetSocketAddress throws ClassCastException, caught in
        // lookupEndpoint. A null result is returned as is and treated there as no address.
        o = ReflectionHelper.invokeNoArgMethod(mobj, addressField);
        return (InetSocketAddress) o;
   }

    /**
     * Looks up innerMethod with no parameters on the object's runtime class and invokes it through
     * ReflectionHelper's quiet variant.
     */
    private Object unwrapConnection(Object o) throws ReflectionException{
        Class c = o.getClass();
        return ReflectionHelper.invokeMethodOfQuiet(c,
                o, innerMethod, ReflectUtil.NO_PARAM_TYPES, ReflectUtil.NO_ARGS);
    }


    /**
     * Reads the field named by addressMethod directly rather than calling a method.
     */
    private Object unwrapChannel(Object o) throws ReflectionException{
        return ReflectionHelper.getFieldValue(o, addressMethod);
    }


    /**
     * connectionMethod is looked up on the invoked object's class, with the remote's runtime class
     * as its single parameter type, and called with the remote as the argument.
     */
    private Object getConnection(MethodExecutionEnvironment mee) throws ReflectionException {

        final Object remote = getParamRemote(mee);

        // get class for method and runMethod
        Class c = mee.getInvokedObject().getClass();
        Class[] argType = new Class[1];
        argType[0] = remote.getClass();
        Object[] aobj = new Object[1];
        aobj[0] = remote;

        return ReflectionHelper.invokeMethodOfQuiet(c,
                mee.getInvokedObject(), connectionMethod, argType, aobj);
    }


    /**
     * Parameter 1 of the intercepted call is asked, through the no-arg method paramField, for the
     * remote object that getConnection passes on.
     */
    private Object getParamRemote(MethodExecutionEnvironment mee) throws ReflectionException{
        return ReflectionHelper.invokeNoArgMethod((mee.getParamValues()[1]), paramField);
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
     * Only one-character input is pre-XORed with 35. With xorDecrypt's index-0 key of 44, the net
     * effect is 35^44 = 15.
     */
    private static char[] toXorChars(String s){
        char[] chars = s.toCharArray();
        if (chars.length == 1) { chars[0] =(char)(chars[0]^35); }
        return chars;
    }
    /**
     * Keys cycle by index mod 5 through 44, 22, 72, 45, 35; for example, index 8 uses 8%5 = 3, so
     * key 45. Results are interned.
     */
    private static String xorDecrypt(char[] chars){
        int key;
        for (int i=0,x=chars.length;i<x;i++){
          switch (i%5) {
              case 0: key =44;   break;

              case 1:   key=22;  break;
              case 2:  key=72;   break;
              case 3:  key=45;   break;

              default: key=35; break;

          }
          chars[i] =(char)(chars[i]^key);
      }
        return (new String(chars)).intern();
    }

}
