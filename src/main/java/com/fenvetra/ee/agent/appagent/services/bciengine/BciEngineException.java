/*
 * Checked exception whose message is one fixed text, built once in the static initializer by
 * XOR-ing each character of a literal with a key that cycles every five positions. log writes that
 * message at error level and, only when debug is enabled, again with this exception's stack trace;
 * logTo just delegates to log.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.util.org.apache.log4j.Logger;

public class BciEngineException
    extends Exception
{

    private static final String message;

    public void log(Logger logger, String prefix) {
        logger.error(prefix + getMessage());
        if (logger.isDebugEnabled()) {
            logger.debug(prefix + getMessage(), this);
        }
    }

    public void logTo(Logger logger, String prefix) {
        log(logger, prefix);
    }

    /**
     * Package-private, so it is created from within this package, and every instance carries the
     * same shared message.
     */
    BciEngineException()
    {
        super(message);
    }

	static {
		char[] arr = "".toCharArray();

		for(int i=0, n=arr.length; i< n; i++)
		{
			char xorBy1;

			switch(i % 5) {
			case 0:
			{
				xorBy1 = '#';
				break;
			}

			case 1:
			{
				xorBy1 = 24;
				break;
			}

			case 2:
			{
				xorBy1 = ':';
				break;
			}

			case 3:
			{
				xorBy1 = '\177';
				break;
			}

			default:
			{
				xorBy1 = '\\';
				break;
			}
			}

			arr[i] ^= xorBy1;

		}

		message = new String(arr).intern();

	}


}
