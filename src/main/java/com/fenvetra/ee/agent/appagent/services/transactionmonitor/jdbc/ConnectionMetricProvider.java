/*
 * Maps a JDBC statement to a per-driver strategy that reads one long value from the statement's
 * connection, and caches that value per connection. forStatement looks up a provider in a static
 * table keyed by the connection class's canonical name. When the lookup misses or fails, it uses a
 * fallback provider whose computeValue returns -1. valueForStatement on the chosen provider checks
 * its cache first and otherwise calls the subclass's computeValue, storing the result. Each
 * provider instance owns its own logger and a cache bounded at 500 connections, while the table
 * and the error counter are static and shared by all providers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.util.collections.bounded.BoundedCollectionException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public abstract class ConnectionMetricProvider
{
    private static final Logger classLogger;

    /**
     * Returned by forStatement whenever no table entry is found, so forStatement never returns
     * null.
     */
    private static final ConnectionMetricProvider fallbackProvider;

    /**
     * Keyed by the canonical class name of a Connection implementation; entries are added only in
     * the static block below and are only read afterwards.
     */
    private static final Map<String, ConnectionMetricProvider> providersByClass;

    /**
     * Counts unexpected reflection failures across all providers; logging happens only while the
     * incremented count is below maxErrorLogs, so counts 1 to 29 are logged and the 30th and later
     * are silent.
     */
    private static int errorCount;

    private static final int maxErrorLogs = 30;

    protected final Logger logger;

    /**
     * Holds one computed value per Connection, capped at 500 entries with
     * EXCEPTION_IF_BOUND_EXCEEDED; valueForStatement skips logging for exceptions whose cause is a
     * BoundedCollectionException.
     */
    private final ConcurrentMap<Connection, Long> valueCache;

    public static boolean flipFlag;

    private static final String[] strings = {decode(toCharArray2("")),
            decode(toCharArray2("")),
            decode(toCharArray2("")),
            decode(toCharArray2("")),
            decode(toCharArray2("")),
            decode(toCharArray2("")),
            decode(toCharArray2("")),
            decode(toCharArray2(""))};

    /**
     * strings is declared above this block, so it is already set when each provider constructor
     * below reads strings[4] to strings[6]; the logger and fallback are created before any table
     * entry.
     */
    static
    {
        classLogger = Logger.getLogger(decode(toCharArray2("")));

        fallbackProvider = new FallbackConnectionMetric();

        providersByClass = new HashMap<>();

        errorCount = 0;

        providersByClass.put(decode(toCharArray2("")), new ConnectionPropertyLongReader());

        providersByClass.put(decode(toCharArray2("")), new ConnectionIdResolver());

        providersByClass.put(decode(toCharArray2("")), new ConnectionFieldLongReader());

        providersByClass.put(decode(toCharArray2("")), new ConnectionIdProbe());

        providersByClass.put(decode(toCharArray2("")), new UnknownConnectionMetric());

        providersByClass.put(decode(toCharArray2("")), new UnknownConnectionIdProbe());
    }

    /**
     * getMetricName is a virtual call made before the subclass constructor body runs, so
     * implementations must not rely on instance fields; the subclasses here return static fields
     * set during class initialization.
     */
    public ConnectionMetricProvider()
    {
        this.logger = Logger.getLogger(strings[6] + getMetricName());
        this.valueCache = new BoundedCache<>(500, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, strings[4], strings[5]);
    }

    /**
     * The argument is cast to java.sql.Statement. A failed cast, a failing getConnection, or a
     * null connection (which throws on getClass) is caught and logged, and the fallback is used. A
     * null argument skips the lookup and goes straight to the fallback, with only a debug message.
     */
    public static ConnectionMetricProvider forStatement(Object object)
    {
        boolean bool = flipFlag;
        ConnectionMetricProvider provider = null;
        try {
            if (object != null) {
                Connection connection = ((Statement) object).getConnection();

                provider = providersByClass.get(connection.getClass().getCanonicalName());
            }
        }
        catch (Exception e) {
            classLogger.error(strings[1], e);
        }

        if (provider == null) {
            provider = fallbackProvider;
            if (classLogger.isDebugEnabled())
                classLogger.debug(strings[3] + (object != null ? object.getClass().getName() : strings[2]));
        }
        if (bool) {
            AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState;
        }
        return provider;
    }

    /**
     * Called on a cache miss, or on every call while flipFlag is set; reflection failures should
     * surface as ReflectionException2, whose isExpected flag decides whether they are logged.
     */
    protected abstract long computeValue(Connection connection)
            throws ReflectionException2;

    /**
     * Returns -1 if the statement's connection cannot be obtained or computeValue throws, and in
     * that case nothing is cached for the connection.
     */
    public final long valueForStatement(Object object)
    {
        long value = -1L;
        try
        {
            Connection connection = ((Statement)object).getConnection();

            if (this.valueCache.containsKey(connection)) {
                value = this.valueCache.get(connection).longValue();

                if (!flipFlag) {
                    return value;
                }
            }

            value = computeValue(connection);

            // putIfAbsent keeps whichever value another thread stored first for the same
            // connection; this call still returns the value it computed itself.
            this.valueCache.putIfAbsent(connection, Long.valueOf(value));
        }
        catch (ReflectionException2 e) {
            if ((!e.isExpected()) && (++errorCount < maxErrorLogs))
                this.logger.error(strings[0], e);
        }
        catch (Exception e)
        {
            // A full cache makes the insert fail, and such bound-exceeded failures are dropped
            // silently; value still holds the freshly computed number.
            if (!(e.getCause() instanceof BoundedCollectionException))
                this.logger.error(strings[0], e);
        }
        return value;
    }

    protected abstract String getMetricName();

    /**
     * Widens an Integer or Long to long, e.g. Integer 42 gives 42L; null yields -1 without
     * logging, and any other type yields -1 with its class name logged at debug.
     */
    protected final long toLong(Object object) {
        boolean bool = flipFlag;
        long value = -1L;
        if (object != null)
        {
            if ((object instanceof Integer)) {
                value = ((Integer)object).longValue();

                if (!bool) {
                    return value;
                }
            }

            if ((object instanceof Long)) {
                value = ((Long)object).longValue();

                if (!bool) {
                    return value;
                }
            }

            if (this.logger.isDebugEnabled())
                this.logger.debug(strings[7] + object.getClass().getName());
        }
        return value;
    }

    private static char[] toCharArray2(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();
        if (arrayOfChar.length == 1) arrayOfChar[0] ^= 0x70;
        return arrayOfChar;
    }

    private static String decode(char[] string)
    {
        int size = string.length;
        char[] token = string;
        for (int i = 0; i < size; i++)
            switch (i % 5) {
            case 0:
                token[i] ^= 78;
                break;
            case 1:
                token[i] ^= 103;
                break;
            case 2:
                token[i] ^= 94;
                break;
            case 3:
                token[i] ^= 105;
                break;
            case 4:
                token[i] ^= 112;
                break;
            }
        return new String(token).intern();
    }
}
