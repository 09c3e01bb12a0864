package com.fenvetra.ee.agent.util.debug;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;

import java.util.Vector;

/**
 * Collects per-thread call counts and durations for the timed ids and logs the totals periodically.
 */
public class MethodTimers {


    private static final String[] labels = new String[]{

          decodeString(toXorChars("")),
          decodeString(toXorChars("")),
          decodeString(toXorChars(""))
    };

    private static boolean enabled = true;

    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    static final MethodTimer.Id[] timedIds = new MethodTimer.Id[0];

    public static final boolean[] enabledFlags = new boolean[MethodTimer.Id.values().length];

    static
    {
        for(int i = 0; i < enabledFlags.length; i++)
        {
            enabledFlags[i] = isTimed( i );
        }

        if( enabledFlags.length > 0 )
        {
            AgentConfiguration.getScheduler().schedule( new ReportTask(), 60L, 60L, AgentTimeUnit.SECONDS);
        }
    }

    static ThreadLocal< TimerValue[] > startStamps    = new ThreadLocal< TimerValue[] >();
    static ThreadLocal< TimerValue[] > callCounts     = new ThreadLocal< TimerValue[] >();
    static ThreadLocal< TimerValue[] > durations      = new ThreadLocal< TimerValue[] >();
    static Vector< ThreadTimings >     snapshots = new Vector< ThreadTimings >();

    public static void endReadHeader() {
        if ( enabledFlags[ MethodTimer.Id.EUMReadHeader.ordinal() ] ) {
            stop(MethodTimer.Id.EUMReadHeader);
        }
    }

    public static void beginReadHeader() {
        if ( enabledFlags[ MethodTimer.Id.EUMReadHeader.ordinal() ] ) {
            start(MethodTimer.Id.EUMReadHeader);
        }
    }

    public static void endOnTxBegin() {
        if ( enabledFlags[ MethodTimer.Id.EUMOnTxBegin.ordinal() ] ) {
            stop(MethodTimer.Id.EUMOnTxBegin);
        }
    }

    public static void beginOnTxBegin() {
        if ( enabledFlags[ MethodTimer.Id.EUMOnTxBegin.ordinal() ] ) {
            start(MethodTimer.Id.EUMOnTxBegin);
        }
    }
    
    public static void endWatchCheck() {
        if ( enabledFlags[ MethodTimer.Id.EUMWatchCheck.ordinal() ] ) {
            stop(MethodTimer.Id.EUMWatchCheck);
        }
    }
    
    private static boolean isTimed(final int enumValue)
    {
        for(MethodTimer.Id id: timedIds )
        {
            if( id.ordinal() == enumValue )
            {
                return true;
            }
        }

        return false;
    }

    public static void start(MethodTimer.Id method) {
        if(!enabled)
            return;
        if ( startStamps.get() == null ) {
            TimerValue newState      = new TimerValue();
            startStamps.set(newStateArray());
            startStamps.get()[method.ordinal()] = newState;
            callCounts.set(newStateArray());
            durations.set (newStateArray());
            snapshots.add(new ThreadTimings( startStamps.get(), callCounts.get(), durations.get() ));
        }
        startStamps.get()[method.ordinal()].value = System.nanoTime();
    }


    public static void stop(MethodTimer.Id method) {
        if(!enabled)
            return;
        durations.get()[method.ordinal()].value += System.nanoTime()-startStamps.get()[method.ordinal()].value;
        callCounts.get()[method.ordinal()].value += 1;
    }

    public static boolean debug = false;

    private static TimerValue[] newStateArray() {
        TimerValue[] state = new TimerValue[MethodTimer.Id.values().length];
        for (int i = 0; i < state.length; i++) {
            state[i] = new TimerValue();
            if (debug) return state;
        }
        return state;
    }

    private static ThreadTimings collectTotals() {
        ThreadTimings[] snapshotsVector = snapshots.toArray( new ThreadTimings[snapshots.size()] );
        ThreadTimings totals = new ThreadTimings(newStateArray(), newStateArray(), newStateArray() );
        for (ThreadTimings ss : snapshotsVector) {
            for (MethodTimer.Id timedId : timedIds) {
                totals.counts[timedId.ordinal()].value += ss.counts[ timedId.ordinal() ].value;
                totals.durations [timedId.ordinal()].value += ss.durations [ timedId.ordinal() ].value;
                if (debug) break;
            }
            ss.reset();
            if (debug) return totals;
        }
        return totals;
    }

    public static void report() {
        enabled=false;
        try
        {
            ThreadTimings totals = collectTotals();
            for( MethodTimer.Id methodId : timedIds )
            {
                long count = totals.counts[ methodId.ordinal() ].value;
                long totalDurationNanos = totals.durations [ methodId.ordinal() ].value;
                logger.info(methodId.name());
                logger.info(labels[2]+count);
                logger.info(labels[1]+totalDurationNanos);
                logger.info(labels[0]+1.0*totalDurationNanos / count);

                if( debug )
                {
                    AFastMethodInterceptor.debugEnabled = !AFastMethodInterceptor.debugEnabled;
                    return;
                }
            }

        }finally{
            enabled=true;
        }

    }

    public static ThreadTimings collectAfterDelay() {
        enabled=false;
        ThreadTimings totals = null;
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace(System.out);
        }

        try
        {
            totals = collectTotals();
            return totals;
        }
        catch(Exception e)
        {
            e.printStackTrace(System.out);
            return null;
        }
        finally {
            enabled=true;
        }
    }

    static Logger getLogger() {
        return logger;
    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0]^'\'');
        }
        return chars;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char[] chars) {
        final int length = chars.length;
        for (int i = 0; length > i; i++) {
            final char c = chars[i];
            final char xor;
            switch (i % 5) {
                case 4:
                    xor = '\'';
                    break;
                case 3:
                    xor = '\r';
                    break;
                case 2:
                    xor = 'k';
                    break;
                case 1:
                    xor = '\u000f';
                    break;
                case 0:
                    xor = '1';
                    break;
                default:
                    throw new AssertionError();
            }
            chars[i] = (char) (c^xor);
        }
        return new String(chars).intern();
    }
    
}
