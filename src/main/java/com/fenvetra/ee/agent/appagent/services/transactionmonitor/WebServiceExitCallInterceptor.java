package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceExitCallInterceptor extends AbstractExitPointInterceptor
{

    private static Logger log;
    
    @Override
	protected boolean isSnapshotCapable() {
		return false;
	}

	@Override
	protected boolean shouldResolveExitCall() {
		return true;
	}

	@Override
	protected boolean isCollectingMetrics() {
		return true;
	}

	@Override
	protected void startSnapshot(MethodExecutionEnvironment env, TransactionContext2 tc) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.WEB_SERVICE;
	}

	@Override
	protected void recordSnapshotCall(MethodExecutionEnvironment env, SnapshotExitCall snapCall) {

		Object[] paramValues = env.getParamValues();
		Object methodCall = paramValues[0];

		try {
			if(env.getInvokedObject() == null){
				return;
			}
			
			Class<?> serviceClass = (Class<?>) ReflectionHelper.getValue(env.getInvokedObject(), strings[2]);
			String service = (String) ReflectionHelper.getValue(methodCall, strings[0]);
			
			String detailString = (serviceClass != null ? serviceClass.getSimpleName() : strings[1]) + "" + service;
			snapCall.setDetailString(detailString);
		} catch (ReflectionException2 e) {
			if(!e.isSuppressed())
				log.error(strings[3] + env, e);
		}
		
	}

	@Override
	protected ExitCall createExitCall(MethodExecutionEnvironment env, TransactionContext tc)
	{
		return new WebServiceExitCall(env);
	}

	
	private static final String        name;

	@Override
	public String getName()
	{
		return name;
	}

	private static final String[]      strings;
	private static final String        description;

	@Override
	public String getDescription()
	{
		return description;
	}

	static
	{
		final String[] values = new String[4];
		name = xorDecrypt(toXorChars(""));
		description = xorDecrypt(toXorChars(""));
		values[0] = xorDecrypt(toXorChars(""));
		values[1] = xorDecrypt(toXorChars(""));
		values[2] = xorDecrypt(toXorChars(""));
		values[3] = xorDecrypt(toXorChars(""));
		strings = values;
		WebServiceExitCallInterceptor.log = Logger.getLogger(xorDecrypt(toXorChars("")));
	}

	// First step of restoring an obfuscated string
	private static char[] toXorChars(final String s) {
		final char[] charArray = s.toCharArray();
		if (charArray.length == 1) {
			final char[] array = charArray;
			final int n = 0;
			array[n] ^= '+';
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
			array3[n] ^= "v\u0002ji+".charAt(i % 5);
			++i;
		}
		return new String(array).intern();
	}
}
