/*
 * Builds exit calls for JMS publish operations. createExitCall fills the current ExitCallConfig
 * with a destination name that JmsConnectionInfo derives from the invoked object and with the
 * fixed exitType, then wraps the config in a JmsExitCall. Unlike AbstractJmsInterceptor, it reads
 * no message or destination argument and uses no tracker. A static block computes exitType and
 * exitLabel at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

public abstract class AbstractJmsPublishInterceptor extends AbstractExitPointInterceptor {
    @Override
    protected ExitCallContext createCallState(MethodExecutionEnvironment methodEnv) {
        // A fresh config per call, which createExitCall reads back through getExitCallContext.
        return new ExitCallConfig(this);
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment methodEnv,
                                      TransactionContext tc) {
        ExitCallConfig configResult = (ExitCallConfig) TransactionMonitorService.getTransactionMonitor().getExitCallContext();
        // Only the invoked object is used here, so method arguments have no effect on the
        // destination name.
        configResult.setDestinationName(JmsConnectionInfo.getDestinationName(methodEnv.getInvokedObject()));
        configResult.setExitType(exitType);
        return new JmsExitCall(methodEnv, configResult);
    }

    /**
     * Public and static, so other classes read the same interned value computed in the block
     * below.
     */
    public static final String exitType;
    private static final String exitLabel;
    static {

        char[] xorChar;

        xorChar = "".toCharArray();
		// Each character is XORed with a key chosen by its index mod 5, cycling 100, 14, 2, 36,
		// 26; both loops use the same key sequence.
		for (int i = 0, j = xorChar.length; i < j; i++) {
			switch (i % 5) {
			case 0:
				xorChar[i] ^= 100;
				break;
			case 1:
				xorChar[i] ^= 14;
				break;
			case 2:
				xorChar[i] ^= 2;
				break;
			case 3:
				xorChar[i] ^= 36;
				break;
			default:
				xorChar[i] ^= 26;
			}
		}
		exitType = new String(xorChar).intern();

		xorChar = "".toCharArray();
		for (int i = 0, j = xorChar.length; i < j; i++) {
			switch (i % 5) {
			case 0:
				xorChar[i] ^= 100;
				break;
			case 1:
				xorChar[i] ^= 14;
				break;
			case 2:
				xorChar[i] ^= 2;
				break;
			case 3:
				xorChar[i] ^= 36;
				break;
			default:
				xorChar[i] ^= 26;
			}
		}
		exitLabel = new String(xorChar).intern();
    }
}
