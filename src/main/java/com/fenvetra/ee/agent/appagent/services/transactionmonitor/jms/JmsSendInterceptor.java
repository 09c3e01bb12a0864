/*
 * Send-side JMS interceptor. The destination is the first argument and the message is always null.
 * For that reason, AbstractJmsInterceptor tracks the destination, and it tracks a message only
 * when DestinationBuilder.guardFlag is non-zero. The name and description are computed at class
 * load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class JmsSendInterceptor extends AbstractJmsInterceptor {
	@Override
	public Object getDestinationObject(MethodExecutionEnvironment methodEnv) {
		// Requires at least one parameter; an empty array throws ArrayIndexOutOfBoundsException.
		return methodEnv.getParamValues()[0];
	}

	@Override
	public Object getMessageObject(MethodExecutionEnvironment methodEnv) {
		// The constant null selects the destination-tracking branch in createExitCall.
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	private static final String name;
	private static final String description;

	static {
		char[] xorChar;
		// The description is computed before the name; both use keys cycling 83, 90, 31, 65, 13 by
		// index mod 5.
		xorChar = "".toCharArray();
		for (int i = 0, j = xorChar.length; i < j; i++) {
			switch (i % 5) {
			case 0:
				xorChar[i] ^= 83;
				break;
			case 1:
				xorChar[i] ^= 90;
				break;
			case 2:
				xorChar[i] ^= 31;
				break;
			case 3:
				xorChar[i] ^= 65;
				break;
			default:
				xorChar[i] ^= 13;
			}
		}
		description = new String(xorChar).intern();

		xorChar = "".toCharArray();
		for (int i = 0, j = xorChar.length; i < j; i++) {
			switch (i % 5) {
			case 0:
				xorChar[i] ^= 83;
				break;
			case 1:
				xorChar[i] ^= 90;
				break;
			case 2:
				xorChar[i] ^= 31;
				break;
			case 3:
				xorChar[i] ^= 65;
				break;
			default:
				xorChar[i] ^= 13;
			}
		}
		name = new String(xorChar).intern();
	}

}
