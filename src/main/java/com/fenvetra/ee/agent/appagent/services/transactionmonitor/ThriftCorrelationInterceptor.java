/*
 * Writes a correlation header into THRIFT protocol objects through reflection, without opening
 * exit calls itself. Its startExitCall returns null and it tracks no calls or snapshots.
 * captureState acts only when the transaction's current exit call has the THRIFT exit point type.
 * It then makes two setup calls on the invoked object, one with a byte argument and one with a
 * short argument. Finally it writes the header bytes through a method that takes either a
 * ByteBuffer or a byte[], whichever the object's class offers; this choice is cached per class.
 * Encoding, reflection or runtime failures set a per-instance disabled flag, which stops all later
 * writes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Interceptor that writes a correlation header into THRIFT protocol objects through reflection.
 */
public class ThriftCorrelationInterceptor
        extends ExitCallInterceptor
{
    private static final int interceptorId;

    public static final String description;
    /**
     * Once set, it stays true for the life of this instance, and resetState does not clear it.
     */
    private boolean disabled = false;
    private static final String interceptorName;
    private static final Logger log;
    /**
     * A single Byte, parsed from a decoded string at class load and passed to the first setup
     * call.
     */
    private static final Object[] byteArgs;
    private static final Class[] byteParamTypes;

    private static final Class[] shortParamTypes;
    /**
     * A single argument taken from ServiceMonitorConfigurer.defaultShortValue for the second setup
     * call.
     */
    private static final Object[] shortArgs;

    private static final Class[] byteBufferParamTypes;
    private static final Class[] byteArrayParamTypes;

    /**
     * Static, so it is shared by every instance. resetState resets it.
     */
    private static final RecursionGuard guard;

    /**
     * Per-instance map from class to the write kind that class supports. Only classes where a kind
     * was found are stored.
     */
    private final Cache<Class, String> methodTypeCache = new Cache<Class, String>();

    /**
     * Used as cache values and compared by reference in writeCorrelationHeader, so only these
     * exact objects may be stored in methodTypeCache.
     */
    public static final String byteBufferWriteKind;
    public static final String byteArrayWriteKind;

    /**
     * Fifteen values used as reflected method names, the charset name, the configuration flag key
     * and log message parts.
     */
    private static final String[] strings;

    static {
        String[] values = new String[15];
        description = decodeString(toEncodedChars(""));
        interceptorName = decodeString(toEncodedChars(""));
        values[0] = decodeString(toEncodedChars(""));
        values[1] = decodeString(toEncodedChars(""));
        values[2] = decodeString(toEncodedChars(""));
        values[3] = decodeString(toEncodedChars(""));
        values[4] = decodeString(toEncodedChars(""));
        values[5] = decodeString(toEncodedChars(""));
        values[6] = decodeString(toEncodedChars(""));
        values[7] = decodeString(toEncodedChars(""));
        values[8] = decodeString(toEncodedChars(""));
        values[9] = decodeString(toEncodedChars(""));
        values[10] = decodeString(toEncodedChars(""));
        values[11] = decodeString(toEncodedChars(""));
        values[12] = decodeString(toEncodedChars(""));
        values[13] = decodeString(toEncodedChars(""));
        values[14] = decodeString(toEncodedChars(""));
        strings = values;
        interceptorId = FastInterceptorClassRegistry.Id.ThriftBinaryProtocolCorrelationWriterInterceptor.ordinal();
        log = Logger.getLogger(decodeString(toEncodedChars("")));
        byteArgs = new Object[] { Byte.valueOf(decodeString(toEncodedChars(""))) };
        byteParamTypes = new Class[] { Byte.TYPE };
        shortParamTypes = new Class[] { Short.TYPE };
        shortArgs = new Object[] { ServiceMonitorConfigurer.defaultShortValue };
        byteBufferParamTypes = new Class[] { ByteBuffer.class };
        byteArrayParamTypes = new Class[] { byte[].class };
        guard = new RecursionGuard(null);
        byteBufferWriteKind = decodeString(toEncodedChars(""))
                .intern();
        byteArrayWriteKind = decodeString(toEncodedChars(""))
                .intern();
    }

    /**
     * Acts on the static guard, so it affects every instance at once.
     */
    public static void resetState() {
        guard.reset();
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected ExitCallContext startExitCall(InterceptionContext ictx, ExitCallInterceptor interceptor,
                                                    Object invokedObject, String invokedClass, String invokedMethod,
                                                    Object[] invokedParams, int level)
    {
        // Never opens an exit call; the interceptor only writes into calls opened elsewhere.
        return null;
    }

    /**
     * @param level The method depth within the current BCI session.
     * @return true
     */
    @Override
    protected boolean shouldCaptureAtLevel(int level) {
        return true;
    }

    /**
     * @param level The method depth within the current BCI session.
     * @return false
     */
    @Override
    protected boolean shouldCaptureOnEnd(int level) {
        return false;
    }

    /**
     * Writes the correlation header when the current exit call of the transaction is a THRIFT call.
     */
    @Override
    protected void captureState(Object invokedObject, String invokedClass,
                                String invokedMethod, Object[] invokedParams, Throwable thrownException, Object returnData,
                                TransactionContext2 context, int level)
    {
        // Read once here, and it only changes the flow of the debug logging below.
        boolean toggleState = ServiceMonitorConfigurer.toggleState;
        if (disabled) return;

        // A set configuration flag turns off header writing for every call.
        if (TransactionMonitorService.getTransactionMonitor().getConfiguration().isFlagSet(strings[13])) {
            return;
        }

        if (context != null) {
            // Only THRIFT exit calls get a header, and only while the guard is not active
            ExitCallContext exitCall = context.getExitCallContext();
            if (exitCall != null && exitCall.getExitPointType() == TransactionExitPointType.THRIFT && !guard.isActive()) {
                // The header is built from this context and its current exit call.
                writeCorrelationHeader(invokedObject, context);
            }
        }

        // Logs which condition stopped the write: no context, no exit call, or a non-THRIFT exit
        // point type.
        if (log.isDebugEnabled()) {
            if (context == null) {
                log.debug(strings[14]);
                if (!toggleState) {
                    return;
                }
            }
            ExitCallContext exitCall = context.getExitCallContext();
            if (exitCall == null) {
                log.debug(strings[12]);
                if (!toggleState) {
                    return;
                }
            }
            if (exitCall.getExitPointType() != TransactionExitPointType.THRIFT) {
                log.debug(strings[11] + exitCall.getExitPointType());
            }
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.THRIFT;
    }

    /**
     * @return null
     */
    @Override
    protected ExitCallHandler createExitCallHandler(Object invokedObject, String invokedClass,
                                                    String invokedMeth, Object[] invokedParams, Throwable thrownExcept,
                                                    Object returnVal, TransactionContext state, ExitCallContext path)
    {
        return null;
    }

    /**
     * @return false
     */
    @Override
    protected boolean isCallTracked(ExitCallContext ctx) {
        return false;
    }

    @Override
    protected void addCallDetails(ExitCallContext exitCallContext, Object invokedObject, String invokedClass, String invokedMethod,
                                  Object[] invokedParams, Throwable thrownException, Object returnData, SnapshotExitCall sdec)
    {
        // Nothing to do.
    }


    /**
     * @return false
     */
    @Override
    protected boolean requiresSnapshot() {
        return false;
    }

    /**
     * Looks up which of the two method kinds the object's class offers, caching the result per class.
     *
     * @return the kind, or null if the class offers neither
     */
    private String shouldTrackObject(Object invokedObject) {
        // Callers must pass a non-null object; writeCorrelationHeader checks for this before
        // calling.
        Class oClass = invokedObject.getClass();
        String cachedKind = methodTypeCache.get(oClass);
        // On a cache miss the ByteBuffer variant is tried first, then byte[]. A class with neither
        // is not cached, so it is looked up again on every call.
        if (cachedKind == null) {
            try {
                // getMethod finds only public methods, including inherited ones.
                oClass.getMethod(strings[0], byteBufferParamTypes);
                cachedKind = byteBufferWriteKind;
                methodTypeCache.put(oClass, cachedKind);
            } catch (NoSuchMethodException e) {
                try {
                    oClass.getMethod(strings[0], byteArrayParamTypes);
                    cachedKind = byteArrayWriteKind;
                    methodTypeCache.put(oClass, cachedKind);
                } catch (NoSuchMethodException e1) {
                    // neither kind is available
                }
            }
        }
        return cachedKind;
    }

    /**
     * Builds the correlation header and passes it to the invoked object through reflection.
     */
    private void writeCorrelationHeader ( Object invokedObject, TransactionContext tc )
    {
        if (invokedObject == null) return;

        // Objects whose class has no suitable write method are left untouched.
        String writeTypeKind = shouldTrackObject(invokedObject);
        if (writeTypeKind == null) {
            return;
        }

        try
        {
            String negativeRecursiveString;
            if (tc != null) {
                // With a context, the header describes its current exit call. Without one, a
                // default header is used.
                negativeRecursiveString = CorrelationHeaderBuilder.createHeader(tc, tc.getExitCallContext());
            } else {
                negativeRecursiveString = CorrelationHeaderBuilder.createDefaultHeader();
            }

            // Encodes with the charset named in strings[5]. An unknown charset raises
            // UnsupportedEncodingException, which disables the interceptor below.
            byte[] negativeBytes = negativeRecursiveString.getBytes(strings[5]);

            // The two setup calls always run before the payload write, in this order: byte first,
            // then short.
            ReflectionHelper.invokeMethodChecked(invokedObject, strings[9], byteParamTypes, byteArgs);
            ReflectionHelper.invokeMethodChecked(invokedObject, strings[10], shortParamTypes, shortArgs);

            // Reference comparison, so writeTypeKind must be one of the two constants returned by
            // shouldTrackObject.
            if (writeTypeKind == byteBufferWriteKind) {
                ReflectionHelper.invokeMethodChecked(invokedObject, strings[0],
                        byteBufferParamTypes, new Object[] { ByteBuffer.wrap(negativeBytes) });
            } else if (writeTypeKind == byteArrayWriteKind) {
                ReflectionHelper.invokeMethodChecked(invokedObject, strings[0],
                        byteArrayParamTypes, new Object[] { negativeBytes });
            }

            if (log.isDebugEnabled()) {
                log.debug(strings[6] + negativeRecursiveString + strings[3] +
                        negativeBytes.length + strings[7] + writeTypeKind);
            }
        } catch (UnsupportedEncodingException e) {
            // Encoding failure disables this instance permanently.
            log.error(strings[8], e);
            // don't bother looking anymore if this happens
            disabled = true;
        } catch (ReflectionException2 ex) {
            // Expected reflection failures are not logged, but they still disable the interceptor.
            if (!ex.isExpected()) {
                log.error(strings[1], ex);
            }
            disabled = true;
        } catch (RuntimeException e) {
            // Any runtime exception, including one thrown by the header builders, disables this
            // instance.
            log.error(strings[4], e);
            // don't bother trying anymore, it's broken.
            disabled = true;
        } catch (Throwable e) {
            log.error(strings[2], e);
            // the interceptor stays enabled
        } finally {
            // Runs after every attempt that reaches the try block. The early returns above it skip
            // this release.
            guard.release();
        }
    }

    /**
     * Only a one-character input is changed, by XORing its character with a fixed value; other
     * lengths pass through as is.
     */
    private static char[] toEncodedChars(String s) {
        char[] result = s.toCharArray();
        if (result.length == 1) {
            result[0] ^= 0x5a;
        }
        return result;
    }

    /**
     * XORs each character in place with one of five keys, cycled by index modulo 5, and returns
     * the interned result. The caller's array is overwritten.
     */
    private static String decodeString(final char[] values) {
        final int len = values.length;
        for (int i = 0; i < len; i++) {
            char val = values[i];
            int key = 90;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 114;
                    break;
                case 4:
                    key = 90;
                    break;
                default:
                    break;
            }
            values[i] = (char) (val ^ key);
        }
        return new String(values).intern();
    }
}
