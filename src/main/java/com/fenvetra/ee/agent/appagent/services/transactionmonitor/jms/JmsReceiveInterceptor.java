/*
 * Receive-side JMS interceptor. It tells AbstractJmsInterceptor to take the message from the first
 * argument and the destination from the second. As a result, the base class tracks a non-null
 * received message through trackMessage. The name and description are computed once at class load
 * by a five-key XOR loop.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class JmsReceiveInterceptor extends AbstractJmsInterceptor {
    @Override
    public Object getDestinationObject(MethodExecutionEnvironment methodEnv) {
        // Requires at least two parameters; with fewer, the array access throws
        // ArrayIndexOutOfBoundsException.
        return methodEnv.getParamValues()[1];
    }

    @Override
    public Object getMessageObject(MethodExecutionEnvironment methodEnv) {
        // A non-null value here sends createExitCall down its trackMessage branch; a null one
        // falls back to tracking the destination.
        return methodEnv.getParamValues()[0];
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

		xorChar = "".toCharArray();
		// Each character is XORed with a key chosen by its index mod 5, cycling 50, 40, 27, 111,
		// 64, and both strings use the same sequence.
		for (int i = 0, j = xorChar.length; i < j; i++) {
			switch (i % 5) {
			case 0:
				xorChar[i] ^= 50;
				break;
			case 1:
				xorChar[i] ^= 40;
				break;
			case 2:
				xorChar[i] ^= 27;
				break;
			case 3:
				xorChar[i] ^= 111;
				break;
			default:
				xorChar[i] ^= 64;
			}
		}
		name = new String(xorChar).intern();

		xorChar = "".toCharArray();
		for (int i = 0, j = xorChar.length; i < j; i++) {
			switch (i % 5) {
			case 0:
				xorChar[i] ^= 50;
				break;
			case 1:
				xorChar[i] ^= 40;
				break;
			case 2:
				xorChar[i] ^= 27;
				break;
			case 3:
				xorChar[i] ^= 111;
				break;
			default:
				xorChar[i] ^= 64;
			}
		}
		description = new String(xorChar).intern();
    }

}
