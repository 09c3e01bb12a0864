/*
 * Maps the level of a java.util.logging LogRecord in the first argument to one of two fixed level
 * strings: SEVERE gives messages[0], WARNING gives messages[1], and any other level gives null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogLevelMessageExtractor
        extends LogMessageExtractor
{
    private final static String[] messages = new String[]{"".intern(), "".intern()};

    @Override
    protected String resolveLevel(Object o, String klassName, String m, Object[] args, int flags)
    {
        // The first argument must be a LogRecord. Any other type fails the cast, and an empty
        // array throws ArrayIndexOutOfBoundsException.
        Level level = ((LogRecord) args[0]).getLevel();
        if (level.equals(Level.SEVERE))
            return messages[0];
        if (level.equals(Level.WARNING))
            return messages[1];
        return null;
    }
}
