package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

@Deprecated
public class ForkingThreadRunTrackerInterceptor extends AbstractBciInterceptor
{
    @Override
    public Object onMethodBegin(Object callState, String origClass, String className, Object[] args, int assignedTxTypeId) {
        AsyncHandoff user = TransactionMonitorService.getInstance().getAsyncHandoff(callState);
        if (user == null) {
            return null;
        }
        String guid = null;
        TransactionContext2 tc = TransactionMonitorService.getInstance().getCurrentTransactionContext();
        if (log.isDebugEnabled()) {
            log.debug(strings[3] + origClass + "" + className + strings[7] + tc + strings[5] + user.getHandoffId());
        }
        if (tc != null) {
            if (log.isDebugEnabled()) {
                log.debug(strings[4] + callState.getClass().getName());
            }
            if (user.getTracker() != null)
                user.getTracker().setValid(false);

            clearExitCall(tc);

            if (DEBUG == 0)
                return null;
        }

        if (log.isDebugEnabled()) {
            log.debug(strings[6] + user);
        }
        guid = AgentDelegate.getTransactionDemarcator().beginContinuingTransactionAndAddCurrentThread(user.getHandoffId(), null);
        if (guid != null) {
            tc = TransactionMonitorService.getInstance().getCurrentTransactionContext();
            if (tc != null) {
                tc.setParentContext(user.getParentContext());
                List<ComponentEntry> entryPoints = tc.getEntryPoints();
                String exitPointKey = entryPoints.get(entryPoints.size() - 1).getKey();
                TransactionExitPointType exitPointType = TransactionExitPointType.CUSTOM_ASYNC;
                TransactionMonitorService.getInstance().getExitPointRegistry().addExitPoint(exitPointKey, entryPoints, exitPointType);
                user.getParentContext().getExitCallRegistry().registerExitCall(tc, exitPointKey, exitPointType, exitPointType.name(),
                        user.getParentContext().getComponent(), true, 0, false, false, null, false);
            }
        }
        return guid;
    }
	
	
	private void clearExitCall(TransactionContext2 tc) {
		if ((tc.getExitCallContext() != null)) {
			tc.setExitCallContext((ExitCallContext) null);
			if (tc.isSnapshotting()) {
                Candidate candidate = tc.getCandidate();
                if (candidate != null)
                	candidate.release();
			}
		}
	}
	
    @Override
    public void onMethodEnd(final Object returnObject, final Object invocedObject, final String origClass, final String className, final Object[] args, final Throwable t, final Object state, final int assignedTxTypeId) {
        if (returnObject != null) {
            if (returnObject instanceof Boolean) {
                if (log.isDebugEnabled())
                    log.debug(strings[0] + returnObject);

                AgentDelegate.getTransactionDemarcator().removeCurrentThreadFromTransaction(returnObject.toString(),
                        t);
                log.debug(strings[2]);
                if (DEBUG == 0) {
                    return;
                }
            }
            AgentDelegate.getTransactionDemarcator().endContinuingTransactionAndRemoveCurrentThread();
            log.debug(strings[1]);
        }
    }
	
	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	public static final String name;
    public static final String description;
    private static final int interceptorId;
	public static int DEBUG = 0;
    
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}
	
	@Override
    public int getPriority()
    {
        return 9700;
    }
	
	private static final String[]               strings;
	private static final Logger                 log;
    
    static {
        final String[] values = new String[8];
        description = xorDecrypt(toXorChars(""));
        name = xorDecrypt(toXorChars(""));
        values[0] = xorDecrypt(toXorChars(""));
        values[1] = xorDecrypt(toXorChars(""));
        values[2] = xorDecrypt(toXorChars(""));
        values[3] = xorDecrypt(toXorChars(""));
        values[4] = xorDecrypt(toXorChars(""));
        values[5] = xorDecrypt(toXorChars(""));
        values[6] = xorDecrypt(toXorChars(""));
        values[7] = xorDecrypt(toXorChars(""));
        strings = values;
        log = Logger.getLogger(xorDecrypt(toXorChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.ForkingThreadRunTrackerInterceptor.ordinal();
    }
    
    // First step of restoring an obfuscated string
    private static char[] toXorChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            final char[] array = charArray;
            final int n = 0;
            array[n] ^= 'D';
        }
        return charArray;
    }
    
    
    // Second step: XOR with the rotating key
    private static String xorDecrypt(final char[] array) {
        char[] array2;
        final int length = (array2 = array).length;
        int i = 0;
        while (i < length) {
            final char[] array3 = array2;
            final int n = i;
            array3[n] ^= "_a\u00063D".charAt(i % 5);
            ++i;
        }
        return new String(array).intern();
    }
}
