package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Manages enabling and disabling the transaction monitor.  When disabling, also clears the contents of the
 * StringTagCache.
 *
 */
public class TransactionMonitorToggleListener implements ServicePropertyListener {
	private static final String logPrefix = decode(toChars(""));
	private static Logger log = Logger.getLogger(decode(toChars("")));
	public static final String ENABLED_PROPERTY = decode(toChars(""));
	public static final boolean DEFAULT_ON = true;

	private static volatile boolean enabled = DEFAULT_ON;
	
	/**
	 * Add property change listener for toggle of tx monitoring
	 *
	 * @param cm the config manager to register with
	 */
	public void register(IConfigManager cm) {
		String[] filters = new String[]{ENABLED_PROPERTY};
		cm.registerConfigPropertyChangeListener(TransactionMonitorToggleListener.class.getSimpleName(), filters, this);
	}
	
	/**
	 * Listen for property change, and set or toggle the switch
	 */
	@Override
	public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
		if (propertyName.equals(ENABLED_PROPERTY)) {
			boolean flag = StringUtils.getBoolean(propertyValue, DEFAULT_ON);
			if (enabled != flag) {
				// Log and Toggle
				log.info(logPrefix + flag);
				enabled = flag;
				if (!flag) {
					// Clear out string tag cache
					StringTagCache.clear();
				}
			}
		}
	}
	
	/**
	 * Tx Monitor on/off
	 *
	 * @return whether the transaction monitor is enabled
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x2c;
		}
		return chars;
	}

	// Decodes an XOR-masked string constant.
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 104;
					break;
				case 1:
					key = 102;
					break;
				case 2:
					key = 113;
					break;
				case 3:
					key = 108;
					break;
				default:
					key = 44;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
