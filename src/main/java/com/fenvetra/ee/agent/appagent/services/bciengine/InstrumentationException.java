/*
 * Checked exception for a failure to instrument one method. Its message is a fixed prefix, built
 * once in the static initializer by XOR-ing a literal's characters with a key that cycles every
 * five positions, followed by the text passed to the constructor. log writes the message at error
 * level and adds the stack trace only when debug is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.util.org.apache.log4j.Logger;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

public class InstrumentationException
    extends Exception
{

    private static final long serialVersionUID = 1L;

    public static boolean suppressed;

    private static final String message;

    public void log(Logger logger, String prefix) {
        logger.error(prefix + getMessage());
        if (logger.isDebugEnabled()) {
            logger.debug(prefix + getMessage(), this);
        }
    }

    InstrumentationException(String instrumentedMethod) {
        // The static initializer has already filled message before any constructor runs, so the
        // prefix is always set; a null instrumentedMethod is appended as the text "null".
        super(message + instrumentedMethod);
        if (AFastMethodInterceptor.toggleFlag) suppressed = !suppressed;
    }

	static {
		char[] arr = "".toCharArray();

		for(int i=0, n=arr.length; i< n; i++)
		{
			char xorBy1;

			switch(i % 5) {
			case 0:
			{
				xorBy1 = '\r';
				break;
			}

			case 1:
			{
				xorBy1 = 'z';
				break;
			}

			case 2:
			{
				xorBy1 = 'V';
				break;
			}

			case 3:
			{
				xorBy1 = '`';
				break;
			}

			default:
			{
				xorBy1 = 'h';
				break;
			}
			}

			arr[i] ^= xorBy1;

		}

		message = new String(arr).intern();

	}




}
