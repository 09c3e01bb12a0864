/*
 * Shared base for RMI exit-point interceptors. It registers as an RMI exit point that collects
 * metrics and always resolves its exit call, and builds each ExitCall from an RmiEndpoint cached
 * per instance. Subclasses supply lookupEndpoint and getTargetName. The base calls lookupEndpoint
 * only while nothing is cached, then reuses that endpoint both in createExitCall and when filling
 * snapshot properties. For snapshot-capable subclasses with the monitor enabled, onMethodBegin
 * first hands the call to startSnapshot with no transaction context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class RmiExitCall extends AbstractExitPointInterceptor
{
    public static boolean suppressFlag;
    /**
     * Three log fragments, read only by recordSnapshotCall's debug output.
     */
    private static final String[] strings;

    private static Logger logger;
    /**
     * Once set, this is never cleared, so the endpoint resolved for the first call applies to
     * every later call through this interceptor instance.
     */
    private RmiEndpoint cachedEndpoint;
    
    static {
        strings = new String[3];
        strings[0] = xorDecrypt(toXorChars(""));
        strings[1] = xorDecrypt(toXorChars(""));
        strings[2] = xorDecrypt(toXorChars(""));
        logger = Logger.getLogger((xorDecrypt(toXorChars(""))));
    }
    
    public RmiExitCall()
    {
        // set the cached endpoint to null - we'll lookup lazily when we get the
        // first call (after we've been initialized fully).
        cachedEndpoint = null;
    }

    /**
     * check for Transaction Monitor enabled before doing anything
     */
    @Override
    public void onMethodBegin(MethodExecutionEnvironment mee)
    {

        // do not try to resolve the endpoint yet
        if( isSnapshotCapable() && TransactionMonitorService.getTransactionMonitor().isEnabled()) {
            // The context is always null here; RmiCorrelationExitCall answers that with an empty
            // correlation header.
            this.startSnapshot(mee, null);
            if (suppressFlag) {
                super.onMethodBegin(mee);
            }
        } else {
            // Subclasses that are not snapshot-capable, and any call while the monitor is
            // disabled, go straight to the base class's handling.
            super.onMethodBegin(mee);
        }
    }

    @Override
    protected boolean shouldResolveExitCall() {
        return true;
    }


    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment mee, TransactionContext context)
    {
        // getEndpoint never returns null, so RmiExitCallInstance always receives an endpoint.
        return new RmiExitCallInstance(mee, getEndpoint(mee));
    }

    @Override
    protected boolean isCollectingMetrics()
    {
        return true;
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.RMI;
    }

    @Override
    protected void recordSnapshotCall(MethodExecutionEnvironment mee, SnapshotExitCall snapshotCall)
    {
        boolean nomore = suppressFlag;
        // getEndpoint never returns null, so the getIdentifier calls below cannot dereference a
        // null endpoint.
        RmiEndpoint endpoint = getEndpoint(mee);
        // Two properties keyed by the RMIExitCallConstants enum names: the subclass's target name,
        // and the endpoint identifier as the URL.
        NameValuePair[] properties = new NameValuePair[] {
                new NameValuePair(RMIExitCallConstants.TARGET.name(), getTargetName(mee)),
                new NameValuePair(RMIExitCallConstants.URL.name(), endpoint.getIdentifier())};

        snapshotCall.setProperties(properties);
        if (logger.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            // getTargetName runs again just for this line, only when debug is enabled; in the
            // subclasses shown, a reflection failure there logs an error each time.
            builder.append(getTargetName(mee)).append(strings[1]).append(endpoint.getIdentifier());
            logger.debug(strings[2]+this.getClass().getSimpleName()+strings[0]+builder.toString());
        }
        if (nomore) { AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;}
    }

    // return a name for the target (i.e. class and method)
    protected abstract String getTargetName(MethodExecutionEnvironment mee);

    // return a destination name (i.e. remote hostname/port)
    private RmiEndpoint getEndpoint(MethodExecutionEnvironment mee)
    {
        // A null from lookupEndpoint is replaced by UNKNOWN and cached, so lookupEndpoint is not
        // called again after a failed lookup.
        if (cachedEndpoint == null) {
            cachedEndpoint = lookupEndpoint(mee);
            // make sure we never return null
            if (cachedEndpoint == null)
                cachedEndpoint = RmiEndpoint.UNKNOWN;
        }
        return cachedEndpoint;
    }

    // lookup a destination name (i.e. remote hostname/port)
    protected abstract RmiEndpoint lookupEndpoint(MethodExecutionEnvironment mee);

    // decrypt a string using XOR
    private static char[] toXorChars(String s) {
        // Only one-character input is pre-XORed with 18. With xorDecrypt's index-0 key of 59, the
        // net effect is 18^59 = 41.
        char[] chars = s.toCharArray();
        if (chars.length == 1) { chars[0] =(char)(chars[0]^18); }
        return chars;
    }
    /**
     * Keys cycle by index mod 5 through 59, 21, 123, 111, 18; for example, index 4 uses key 18 and
     * index 5 wraps to 59. Results are interned.
     */
    private static String xorDecrypt(char[] chars){
        int key;
        for (int i=0,x=chars.length;i<x;i++){
            switch (i%5) {
                case 0: key =59;  break;
                case 1:  key=21;  break;
                case 2:   key=123;  break;
                case 3: key =111;   break;
                default: key =18; break;
            }
            chars[i] =(char)(chars[i]^key);
        }
        return (new String(chars)).intern();
    }

}
