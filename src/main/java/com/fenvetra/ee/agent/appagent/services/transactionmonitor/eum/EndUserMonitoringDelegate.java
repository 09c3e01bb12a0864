package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class EndUserMonitoringDelegate implements IEndUserMonitoringDelegate {
	private static final Logger logger;
    private static final String[] strings = {
    	xorDecode(toCharsXor("")),
    	xorDecode(toCharsXor("")),
    	xorDecode(toCharsXor("")),
    	xorDecode(toCharsXor("")), 
    	xorDecode(toCharsXor("")),
    	xorDecode(toCharsXor("")),
    	xorDecode(toCharsXor("")),
    	xorDecode(toCharsXor("")),
    	xorDecode(toCharsXor("")),
    	xorDecode(toCharsXor("")),
    	xorDecode(toCharsXor("")),
    	xorDecode(toCharsXor("")),
    	xorDecode(toCharsXor(""))
	};

    static {
        logger = Logger.getLogger(xorDecode(toCharsXor("")));
    }

	/**
	 * Checks whether the header should be injected into the response.
	 * @return true if all conditions pass
	 */
	@Override
	public boolean doInjectHeader() {
        if(EumConfigManager.getInstance().isActive() && EumConfigManager.getInstance().isAutomatic() && TransactionMonitor.getInstance().getAgentConfig().isAgentEnabled()) {
            EumRequestState reqState = TransactionMonitor.getInstance().getEumRequestState();
            if (reqState.isInjectionEnabled() &&  !reqState.isHeaderInjected() &&
                    reqState.isContextInitialized()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[9]);
                }
                return true;
            } else {
                reqState.markHeaderSkipped();
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[10] + reqState.isInjectionEnabled() + strings[12] + !reqState.isHeaderInjected()
                            + strings[11] + reqState.isContextInitialized());
                }
                return false;
            }
        }
        return false;
	}

	/**
	 * Initializes the EUM context when a filter starts.
	 */
	@Override
	public void filterStart() {
	    TransactionMonitor.getInstance().getEumRequestState().initContext((EUMConstants.ContextInitType) null);
	}

	/**
	 * Leaves the EUM context when a filter ends.
	 */
	@Override
	public void filterEnd() {
		TransactionMonitor.getInstance().getEumRequestState().exitContext();
	}

	/**
	 * Checks whether the footer should be injected into the response.
	 * @return true if all conditions pass
	 */
	@Override
	public boolean doInjectFooter() {

        if(EumConfigManager.getInstance().isActive() && EumConfigManager.getInstance().isAutomatic() && TransactionMonitor.getInstance().getAgentConfig().isAgentEnabled()) {

            EumRequestState reqState = TransactionMonitor.getInstance().getEumRequestState();

            if (reqState.isInjectionEnabled() &&
                    reqState.isHeaderInjected() &&
                    !reqState.isFooterInjected() &&
                    reqState.isContextInitialized()) {

                if (logger.isDebugEnabled()) {
                    logger.debug(strings[7]);
                }

                return true;

            } else {

                if (logger.isDebugEnabled()) {
                    logger.debug(strings[6] + reqState.isInjectionEnabled() + strings[5] + reqState.isHeaderInjected()
                            + strings[8] + !reqState.isFooterInjected()
                            + strings[4] + reqState.isContextInitialized());
                }

                return false;
            }
        }
        return false;

	}

	/* Whether the EUM context of the current request is initialized. */
	@Override
	public boolean isValidTransaction() {
        return TransactionMonitor.getInstance().getEumRequestState().isContextInitialized();
	}

	/**
	 * Builds the eum header for the output
	 * @return the header, or an empty string when EUM is not active
	 */
	@Override
	public String getHeader() {

		if (!EumConfigManager.getInstance().isActive()) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[2]);
			}
			return "";
		}
		String rtnVal = TransactionMonitor.getInstance().getEumRequestState().getHeader();
		if (logger.isDebugEnabled()) {
			logger.debug(strings[3] + rtnVal);
		}
		return rtnVal;
	}

	/**
	 * Builds the eum footer for the output
	 * @return the footer, or an empty string when EUM is not active
	 */
	@Override
	public String getFooter() {

		if (!EumConfigManager.getInstance().isActive()) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[0]);
			}
			return "";
		}
		StringBuilder footer = new StringBuilder();

		EumRequestState reqState = TransactionMonitor.getInstance().getEumRequestState();
		reqState.markFooterInjected();

		reqState.appendFooter(footer);
		if (logger.isDebugEnabled()) {
			logger.debug(strings[1] + footer.toString());
		}

		return footer.toString();
	}

	private static char[] toCharsXor(String raw) {
		char[] chars = raw.toCharArray();
		if (chars.length == 1) {
			// single-character strings get an extra XOR step
			chars[0] ^= 0x33;
		}
		return chars;
	}

	private static String xorDecode(char[] array) {
		char[] chars = array;
		for (int i = 0; i < chars.length; i++) {
			final char Stringskey[] = {
					'm', '0', 'p', 'c', '3'
				};
			chars[i] = ((char) (chars[i] ^ Stringskey[(i % Stringskey.length)]));
		}
		return new String(chars).intern();
	}
}
