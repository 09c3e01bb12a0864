/*
 * Abstract exit-call interceptor for Thrift calls. startExitCall skips the call when the settings
 * exclude callStrings[0], and otherwise wraps the interceptor in a BackendIdentityResolver.
 * createExitCallHandler always hands back the shared TransactionConfigManager. addCallDetails
 * registers a THRIFT call name and fills snapshot properties, partly through the subclass's
 * addProperties, for which protected add* helpers read values reflectively and append name/value
 * pairs. Each helper catches ReflectionException2 and logs only non-benign failures. The static
 * flowFlag switches those helpers between stopping early and continuing, and two different XOR
 * routines build all literals at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class ThriftExitCallInterceptor extends ExitCallInterceptor
{
    @Override
    protected ExitCallContext startExitCall(final InterceptionContext bciInterceptorContext, final ExitCallInterceptor exitCallInterceptor, final Object invokedObject, final String className, final String methodName, final Object[] params, final int assignedTxTypeId) {
        // A null context is returned when the first call string is excluded in the service
        // settings. Otherwise a new BackendIdentityResolver wraps the given interceptor.
        return TransactionMonitorService.getInstance().getSettings().isExcluded(callStrings[0]) ? null : new BackendIdentityResolver(exitCallInterceptor);
    }
    
    /**
     * Built with decodeCharArray and decode. Static initializers run in textual order, so this
     * array and the logger below exist before either static block further down.
     */
    private static final String[] strings = {decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray(""))};
    /**
     * Used only by the reflective add* helpers. The separate log field is used by addCallDetails.
     */
    private static final Logger logger = Logger.getLogger(decode(decodeCharArray("")));
    private static final Class[] emptyParamTypes = new Class[0];
    private static final Object[] emptyArgs = {};
    /**
     * Serves as the separator between joined header values and as the result of shouldTrackObject
     * for null input.
     */
    private static final String EMPTY = "";
    /**
     * A nonzero value makes the header loops stop after their first element and keeps the helpers
     * and addCallDetails from returning early; zero does the opposite.
     */
    public static int flowFlag;
    public static int skipFlag;

    private static final Logger log;
    private static final String name;
    private static final String description;
    /**
     * The singleton serves both as the exit-call handler and as the source of properties that
     * addCallDetails applies when it does not return early.
     */
    private static final TransactionConfigManager configManager;
    private static final int        interceptorId;
    
    @Override
    protected boolean requiresSnapshot() {
        return true;
    }
    
    @Override
    protected boolean isCallTracked(final ExitCallContext exitCallContext) {
        return true;
    }
    
    @Override
    public int getInterceptorId() {
        return ThriftExitCallInterceptor.interceptorId;
    }
    
    @Override
    protected ExitCallHandler createExitCallHandler(final Object invokedObject, final String className, final String methodName, final Object[] params, final Throwable thrown, final Object callState, final TransactionContext txContext, final ExitCallContext exitCallReference) {
        return ThriftExitCallInterceptor.configManager;
    }
    
    @Override
    protected boolean shouldCaptureAtLevel(final int level) {
        // Capture is declined at every level, both at start and at end, and captureState is
        // correspondingly empty.
        return false;
    }
    
    @Override
    protected boolean shouldCaptureOnEnd(final int level) {
        return false;
    }
    
    @Override
    protected void captureState(final Object invokedObject, final String className, final String methodName, final Object[] params, final Throwable thrown, final Object callState, final TransactionContext2 tc, final int level) {
    }
    
    @Override
    protected void addCallDetails(final ExitCallContext exitCallContext, final Object invokedObject, final String className, final String methodName, final Object[] params, final Throwable thrown, final Object callState, final SnapshotExitCall snapshotExitCall) {
        // Replacing '$' with '.' turns a nested-class name such as Outer$Inner into Outer.Inner in
        // the label that follows callStrings[1].
        TransactionMonitorService.getInstance().getSnapshotContext().registerCallName(className, CallType.THRIFT, ThriftExitCallInterceptor.callStrings[1] + className.replace('$', '.'));
        if (!ServiceMonitorConfigurer.enabled) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            addProperties(invokedObject, params, nvps);
            String objStr = ExitPointParams.stringValueOf(invokedObject);
            // This compares references, so only the very EMPTY instance is filtered out. An
            // equal-content string from another source would still be added.
            if (objStr != EMPTY) {
                nvps.add(new NameValuePair(strings[8], objStr));
            }
            snapshotExitCall.setProperties(nvps.toArray(new NameValuePair[nvps.size()]));
            if (flowFlag == 0) {
                return;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(strings[9] + ServiceMonitorConfigurer.enabled);
        }
        // When the configurer is enabled, this is the only property source.
        snapshotExitCall.setProperties(ThriftExitCallInterceptor.configManager.getProperties());
    }
    
    @Override
    public String getName() {
        return ThriftExitCallInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return ThriftExitCallInterceptor.description;
    }
    
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.THRIFT;
    }
    
    private static final String[] callStrings;
    
    static {
        description = xorDecrypt(toXorChars(""));
        name = xorDecrypt(toXorChars(""));
        callStrings = new String[] { xorDecrypt(toXorChars("")), xorDecrypt(toXorChars("")) };
    }
    
    // First step of restoring an obfuscated string
    private static char[] toXorChars(final String s2) {
        final char[] charArray = s2.toCharArray();
        if (charArray.length == 1) {
            final char[] array = charArray;
            final int n = 0;
            array[n] ^= '*';
        }
        return charArray;
    }
    
    // Second step: XOR with the rotating key
    private static String xorDecrypt(final char[] array) {
        char[] array2;
        final int length = (array2 = array).length;
        int i = 0;
        while (i < length) {
            final char[] array3 = array2;
            final int n = i;
            array3[n] ^= "WVx2*".charAt(i % 5);
            ++i;
        }
        return new String(array).intern();
    }
    
    static {
        log = Logger.getLogger(xorDecrypt(toXorChars("")));
        configManager = TransactionConfigManager.getInstance();
        interceptorId = FastInterceptorClassRegistry.Id.ThriftExitPointInterceptor.ordinal();
    }

    /**
     * Called from addCallDetails with the invoked object and call parameters; implementations
     * append their pairs into nvps.
     */
    protected abstract void addProperties(Object object, Object[] args, List<NameValuePair> nvps);

    protected void addStringProperty(Object object, List<NameValuePair> nvps) {
        try {
            String stringValue = ReflectionHelper.invokeMethodChecked(object, strings[13], emptyParamTypes, emptyArgs).toString();
            // Only a non-empty string result is recorded; a zero-length value adds nothing.
            if (stringValue != null && stringValue.length() > 0) {
                nvps.add(new NameValuePair(strings[11], stringValue));
            }
        } catch (ReflectionException2 e) {
            if (!e.isBenign()) {
                logger.error(strings[12] + object, e);
            }
        }
    }

    protected void addNamedFields(Object object, List<NameValuePair> nvps) {
        try {
            // Only ReflectionException2 is caught, so a return of an unexpected type raises a
            // ClassCastException that reaches the caller.
            Object methodName = ReflectionHelper.invokeNoArgMethod(object, strings[18]);
            if (methodName != null) {
                String name = (String) methodName;
                if (name.length() > 0) {
                    nvps.add(new NameValuePair(strings[16], name));
                }
            }
            Object nameValue = ReflectionHelper.invokeNoArgMethod(object, strings[15]);
            if (nameValue != null) {
                // The byte array is decoded with the platform default charset. An empty array adds
                // no pair.
                byte[] value = (byte[]) nameValue;
                if (value.length > 0) {
                    nvps.add(new NameValuePair(strings[19], new String(value)));
                }
            }
        } catch (ReflectionException2 e) {
            if (!e.isBenign()) {
                logger.error(strings[17] + object, e);
            }
        }
    }

    protected void addListProperties(Object object, List<NameValuePair> nvps) {
        // flowFlag is read once, so the whole call follows one flow even if the static field
        // changes during it.
        int flag = flowFlag;
        try {
            boolean containsMethod = (Boolean) ReflectionHelper.invokeMethodChecked(object, strings[35], emptyParamTypes,
                    emptyArgs);
            if (containsMethod) {
                Object headersObj = ReflectionHelper.invokeNoArgMethod(object, strings[34]);
                if (headersObj != null) {
                    List thriftHeaders = (List) headersObj;
                    if (!thriftHeaders.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        // With the flag nonzero, only the first header is appended before the loop
                        // breaks.
                        for (Object thriftHeader : thriftHeaders) {
                            String headerValue = shouldTrackObject(thriftHeader);
                            sb.append(EMPTY).append(headerValue);
                            if (flag != 0) {
                                break;
                            }
                        }
                        if (sb.length() > 0) {
                            // Each value was preceded by the separator, so removing the
                            // separator's length from the front leaves the values joined without a
                            // leading one.
                            sb.delete(0, EMPTY.length());
                        }
                        nvps.add(new NameValuePair(strings[38], sb.toString()));
                    }
                }
                // With flag 0, the headers branch ends the method. Message fields below are read
                // only when the boolean check was false or the flag is nonzero.
                if (flag == 0) {
                    return;
                }
            }
            Object nullableThriftMessage = ReflectionHelper.invokeNoArgMethod(object, strings[36]);
            if (nullableThriftMessage != null) {
                Object seqIdObj = ReflectionHelper.invokeNoArgMethod(nullableThriftMessage, strings[5]);
                if (seqIdObj != null) {
                    Integer seqId = (Integer) seqIdObj;
                    nvps.add(new NameValuePair(strings[39], Integer.toString(seqId)));
                }
                Object nameObj = ReflectionHelper.invokeNoArgMethod(nullableThriftMessage, strings[33]);
                Object typeNameObj = ReflectionHelper.invokeNoArgMethod(nullableThriftMessage, strings[32]);
                // Name and type are recorded only as a pair: both must be non-null and non-empty.
                // For example, a 3-byte name with a 0-byte type adds neither.
                if (nameObj != null && typeNameObj != null) {
                    byte[] name = (byte[]) nameObj;
                    byte[] typeName = (byte[]) typeNameObj;
                    if (name.length > 0 && typeName.length > 0) {
                        nvps.add(new NameValuePair(strings[30], new String(name)));
                        nvps.add(new NameValuePair(strings[37], new String(typeName)));
                    }
                }
            }
        } catch (ReflectionException2 e) {
            if (!e.isBenign()) {
                logger.error(strings[31] + object, e);
            }
        }
    }

    protected void addBufferedProperties(Object object, List<NameValuePair> nvps) {
        int flag = flowFlag;
        try {
            Object nullableSeqIdObj = ReflectionHelper.invokeNoArgMethod(object, strings[5]);
            if (nullableSeqIdObj != null) {
                Integer seqId = (Integer) nullableSeqIdObj;
                nvps.add(new NameValuePair(strings[6], Integer.toString(seqId)));
            }
            Object nullableNameObj = ReflectionHelper.invokeNoArgMethod(object, strings[7]);
            if (nullableNameObj != null) {
                byte[] name = (byte[]) nullableNameObj;
                if (name.length > 0) {
                    nvps.add(new NameValuePair(strings[4], new String(name)));
                }
            }
            Object headerNames = ReflectionHelper.invokeNoArgMethod(object, strings[1]);
            if (headerNames == null) {
                return;
            }
            List<Object> headerStringsObjs = (List<Object>) headerNames;
            if (!headerStringsObjs.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Object headerStringsObj : headerStringsObjs) {
                    // Each header element is asked for its bytes separately; with the flag
                    // nonzero, only the first element is read.
                    byte[] headerStringBytes = (byte[]) ReflectionHelper.invokeNoArgMethod(headerStringsObj, strings[2]);
                    String headerString = new String(headerStringBytes);
                    sb.append(EMPTY).append(headerString);
                    if (flag != 0) {
                        break;
                    }
                }
                if (sb.length() > 0) {
                    sb.delete(0, EMPTY.length());
                }
                nvps.add(new NameValuePair(strings[0], sb.toString()));
            }
        } catch (ReflectionException2 e) {
            if (!e.isBenign()) {
                logger.error(strings[3] + object, e);
            }
        }
    }

    protected void addConnectionInfo(Object object, List<NameValuePair> nvps) {
        try {
            boolean containsMethod = (Boolean) ReflectionHelper.invokeMethodChecked(object, strings[23], emptyParamTypes,
                    emptyArgs);
            if (containsMethod) {
                Object nullableNameObj = ReflectionHelper.invokeNoArgMethod(object, strings[7]);
                Object nullableValueObj = ReflectionHelper.invokeNoArgMethod(object, strings[28]);
                if (nullableNameObj != null && nullableValueObj != null) {
                    byte[] name = (byte[]) nullableNameObj;
                    byte[] stringValue = (byte[]) nullableValueObj;
                    if (name.length > 0 && stringValue.length > 0) {
                        nvps.add(new NameValuePair(strings[20], new String(name)));
                        nvps.add(new NameValuePair(strings[27], new String(stringValue)));
                    }
                }
            }
            // Host and port are read when the check was false, or when flowFlag is nonzero. This
            // reads the static field directly, not a snapshot. Example: the check is true and
            // flowFlag is 0, so only the name/value pair and then the sequence id are added.
            if (!containsMethod || flowFlag != 0) {
                Object nullableHostObj = ReflectionHelper.invokeNoArgMethod(object, strings[21]);
                Object nullablePortObj = ReflectionHelper.invokeNoArgMethod(object, strings[26]);
                if (nullableHostObj != null && nullablePortObj != null) {
                    // Host and port must both be non-null and are cast to String; the port is not
                    // parsed as a number.
                    String host = (String) nullableHostObj;
                    String port = (String) nullablePortObj;
                    nvps.add(new NameValuePair(strings[25], host));
                    nvps.add(new NameValuePair(strings[22], port));
                }
            }
            // The sequence id is attempted on every path that gets this far, whichever branch ran
            // above.
            Object nullableSeqIdObj = ReflectionHelper.invokeNoArgMethod(object, strings[5]);
            if (nullableSeqIdObj != null) {
                Integer seqId = (Integer) nullableSeqIdObj;
                nvps.add(new NameValuePair(strings[24], Integer.toString(seqId)));
            }
        } catch (ReflectionException2 e) {
            if (!e.isBenign()) {
                logger.error(strings[29] + object, e);
            }
        }
    }

    protected void addNameField(Object object, List<NameValuePair> nvps) {
        try {
            // Reads a field directly rather than invoking a method, and records its value under
            // the same key used by addNamedFields.
            Object nullableNameObj = ReflectionHelper.getFieldValue(object, strings[41]);
            if (nullableNameObj != null) {
                nvps.add(new NameValuePair(strings[16], (String) nullableNameObj));
            }
        } catch (ReflectionException2 e) {
            if (!e.isBenign()) {
                logger.error(strings[40] + object, e);
            }
        }
    }

    protected void addRawValue(Object object, List<NameValuePair> nvps) {
        nvps.add(new NameValuePair(strings[14], shouldTrackObject(object)));
    }

    /**
     * A null input gives EMPTY, and any non-ByteBuffer input fails the cast. For an array-backed
     * buffer, the whole backing array is decoded, ignoring position and limit, but only when that
     * array is shorter than 50 bytes. Larger or direct buffers fall back to ByteBuffer.toString,
     * which reports position, limit and capacity. Example: a heap buffer of capacity 16 yields its
     * 16 bytes as text, while capacity 64 yields the summary.
     */
    protected String shouldTrackObject(Object object) {
        if (object == null) {
            return EMPTY;
        }
        ByteBuffer buffer = (ByteBuffer) object;
        if (buffer.hasArray()) {
            byte[] bytes = buffer.array();
            if (bytes.length < 50) {
                return new String(bytes);
            }
        }
        return buffer.toString();
    }

    // First stage of the literal decoding: masks the first character of very short strings.
    private static char[] decodeCharArray(String in) {
        // Only a one-character input is changed, by XOR with 0x2b; longer inputs pass through
        // unchanged.
        char[] c = in.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x2b;
        }
        return c;
    }

    // Second stage of the literal decoding: XORs each character with a five-step key.
    private static String decode(char[] in) {
        int len = in.length;
        char[] buf = in;
        // The self-assignment leaves len unchanged, so this is a plain loop from 0 to len - 1.
        for (int i = 0; (len = len) > i; i++) {
            int key;
            // The key cycles through 45, 50, 70, 67 and 43 by position. For example, index 6 takes
            // 6 % 5 = 1 and so uses 50.
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 43;
                    break;
            }
            buf[i] = (char) (buf[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(buf).intern();
    }
}
