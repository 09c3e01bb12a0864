/*
 * Takes the bytes returned by an intercepted Thrift read and reports them as the response
 * correlation id. onMethodBegin does nothing. onMethodEnd, which asks for the return value, acts
 * only while the shared ThriftCorrelationState has a correlation pending. It decodes a ByteBuffer
 * or byte[] result with the charset named in strings[1], hands it to setResponseCorrelationId,
 * marks the state correlated and resets ThriftEntryInterceptor, then clears this thread's
 * interceptor data and stored correlation. Three static blocks run in textual order to build the
 * name, the message table, the id, the logger and the single state object, which resetState
 * clears.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Grab's response buffers from a thrift response using thrift's TBinaryProtocol via TTransport
 *
 *
 */
public class ResponseBufferInterceptor extends AbstractBciInterceptor
{
    /**
     * The ordinal of the registry's ThriftBinaryProtocolCorrelationReaderInterceptor constant, set
     * in the third static block.
     */
    private static final int interceptorId;

    /**
     * Passed to setCorrelation to clear the stored id after a response is handled.
     */
    private static final long NO_VALUE = -1L;

    private static final Logger LOG;

    private static final String interceptorName;

    /**
     * One instance shared by every interceptor instance and thread, created with a null argument
     * in the last static block.
     */
    private static final ThriftCorrelationState state;


    static
    {

        // Each character is XORed with a key cycling by index mod 5 (0x4d, 0x77, 0x64, 0x1e,
        // 0x5a). A one-character input is first XORed with 0x5a, so its net key is 0x5a ^ 0x4d =
        // 0x17.
        String s0 = new String("");

        char[] chars = s0.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 0x5a);
        }
        int i = 0;
        int m = 0;

        for (char c : chars)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars[i++] = (char) (c ^ m);
        }
        String y = new String(chars);
        y = y.intern();
        interceptorName = y;
    }

    static
    {
        // Twelve interned messages. Index 1 is the charset name used for decoding, 11 is the
        // description, 3, 4 and 6 are error and warning texts, and the rest are debug fragments
        // used by decodeBuffer and decodeBytes.
        String[] s = new String[12];

        String s0 = new String("");

        char[] chars = s0.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 0x5a);
        }
        int i = 0;
        int m = 0;

        for (char c : chars)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars[i++] = (char) (c ^ m);
        }
        String y = new String(chars);
        y = y.intern();
        s[0] = y;

        String s1 = new String("");

        char[] chars1 = s1.toCharArray();
        if (chars1.length == 1)
        {
            chars1[0] = (char) (chars1[0] ^ 0x5a);
        }
        i = 0;
        m = 0;

        for (char c : chars1)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars1[i++] = (char) (c ^ m);
        }
        String y1 = new String(chars1);
        y1 = y1.intern();
        s[1] = y1;

        String s2 = new String("");

        char[] chars2 = s2.toCharArray();
        if (chars2.length == 1)
        {
            chars2[0] = (char) (chars2[0] ^ 0x5a);
        }
        i = 0;
        m = 0;

        for (char c : chars2)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars2[i++] = (char) (c ^ m);
        }
        String y2 = new String(chars2);
        y2 = y2.intern();
        s[2] = y2;

        String s3 = new String("");

        char[] chars3 = s3.toCharArray();
        if (chars3.length == 1)
        {
            chars3[0] = (char) (chars3[0] ^ 0x5a);
        }
        i = 0;
        m = 0;

        for (char c : chars3)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars3[i++] = (char) (c ^ m);
        }
        String y3 = new String(chars3);
        y3 = y3.intern();
        s[3] = y3;

        String s4 = new String("");

        char[] chars4 = s4.toCharArray();
        if (chars4.length == 1)
        {
            chars4[0] = (char) (chars4[0] ^ 0x5a);
        }
        i = 0;
        m = 0;

        for (char c : chars4)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars4[i++] = (char) (c ^ m);
        }
        String y4 = new String(chars4);
        y4 = y4.intern();
        s[4] = y4;

        String s5 = new String("");

        char[] chars5 = s5.toCharArray();
        if (chars5.length == 1)
        {
            chars5[0] = (char) (chars5[0] ^ 0x5a);
        }
        i = 0;
        m = 0;

        for (char c : chars5)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars5[i++] = (char) (c ^ m);
        }
        String y5 = new String(chars5);
        y5 = y5.intern();
        s[5] = y5;

        String s6 = new String("");

        char[] chars6 = s6.toCharArray();
        if (chars6.length == 1)
        {
            chars6[0] = (char) (chars6[0] ^ 0x5a);
        }
        i = 0;
        m = 0;

        for (char c : chars6)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars6[i++] = (char) (c ^ m);
        }
        String y6 = new String(chars6);
        y6 = y6.intern();
        s[6] = y6;

        String s7 = new String("");

        char[] chars7 = s7.toCharArray();
        if (chars7.length == 1)
        {
            chars7[0] = (char) (chars7[0] ^ 0x5a);
        }
        i = 0;
        m = 0;

        for (char c : chars7)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars7[i++] = (char) (c ^ m);
        }
        String y7 = new String(chars7);
        y7 = y7.intern();
        s[7] = y7;

        String s8 = new String("");

        char[] chars8 = s8.toCharArray();
        if (chars8.length == 1)
        {
            chars8[0] = (char) (chars8[0] ^ 0x5a);
        }
        i = 0;
        m = 0;

        for (char c : chars8)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars8[i++] = (char) (c ^ m);
        }
        String y8 = new String(chars8);
        y8 = y8.intern();
        s[8] = y8;

        String s9 = new String("");

        char[] chars9 = s9.toCharArray();
        if (chars9.length == 1)
        {
            chars9[0] = (char) (chars9[0] ^ 0x5a);
        }
        i = 0;
        m = 0;

        for (char c : chars9)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars9[i++] = (char) (c ^ m);
        }
        String y9 = new String(chars9);
        y9 = y9.intern();
        s[9] = y9;

        String s10 = new String("");

        char[] chars10 = s10.toCharArray();
        if (chars10.length == 1)
        {
            chars10[0] = (char) (chars10[0] ^ 0x5a);
        }
        i = 0;
        m = 0;

        for (char c : chars10)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars10[i++] = (char) (c ^ m);
        }
        String y10 = new String(chars10);
        y10 = y10.intern();
        s[10] = y10;

        String s11 = new String("");

        char[] chars11 = s11.toCharArray();
        if (chars11.length == 1)
        {
            chars11[0] = (char) (chars11[0] ^ 0x5a);
        }
        i = 0;
        m = 0;

        for (char c : chars11)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars11[i++] = (char) (c ^ m);
        }
        String y11 = new String(chars11);
        y11 = y11.intern();
        s[11] = y11;

        // The field is declared after this block. Java allows this because the block only assigns
        // the field and never reads it.
        strings = s;

    }

    private static final String[] strings;

    static
    {
        // Runs after the first two blocks, so interceptorName and strings already exist when the
        // logger is created.
        interceptorId = FastInterceptorClassRegistry.Id.ThriftBinaryProtocolCorrelationReaderInterceptor
                .ordinal();

        String s0 = new String("");

        char[] chars = s0.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 0x5a);
        }
        int i = 0;
        int m = 0;

        for (char c : chars)
        {
            switch (i % 5)
            {
                case 0:
                {
                    m = 0x4d;
                    break;
                }
                case 1:
                {
                    m = 0x77;
                    break;
                }
                case 2:
                {
                    m = 0x64;
                    break;
                }
                case 3:
                {
                    m = 0x1e;
                    break;
                }
                default:
                {
                    m = 0x5a;
                    break;
                }

            }
            chars[i++] = (char) (c ^ m);
        }
        String y = new String(chars);
        y = y.intern();
        LOG = Logger.getLogger(y);

        // Created last, so it exists before any instance method can reach it.
        state = new ThriftCorrelationState(null);
    }


    /**
     * Returns no state, and onMethodEnd does not use its interceptorState argument.
     */
    @Override
    public Object onMethodBegin(Object invokedObj, String clazz, String method, Object params[],
                                int callDepth)
    {
        return null;
    }

    @Override
    public void onMethodEnd(Object invokedObj, Object interceptorState, String clazz, String method,
                            Object params[], Throwable exception, Object returnVal, int callDepth)
    {
        // When no correlation is pending, the return value is ignored and no thread data is
        // touched.
        if (state.isCorrelationPending())
        {
            // extract response buffers
            reportResponseData(returnVal);
            // Cleanup runs whether or not a result was decoded, and is skipped when the thread has
            // no context.
            ThreadContext threadContext =
                    TransactionMonitorService.getTransactionMonitor().getThreadContext();
            if (null != threadContext)
            {
                // remove correlation data
                threadContext.removeInterceptorData(this);
                // reset stored id
                threadContext.setCorrelation(NO_VALUE, null);
            }

        }
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public String getName()
    {
        return interceptorName;
    }

    @Override
    public String getDescription()
    {
        return strings[11];
    }

    /**
     * These two flags, both true, make the framework call onMethodEnd and pass it the return value
     * that reportResponseData decodes.
     */
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    /**
     * Static, so it resets the one state object for every instance.
     */
    public static void resetState()
    {
        state.reset();
    }

    /**
     * A null value does nothing. A value of another type, or a buffer with no array, reaches the
     * warning with strings[4]. A decoded result marks the state correlated and returns unless
     * strict mode is on, in which case the warning is logged as well. An unknown charset is logged
     * as an error, and the state is left unmarked.
     */
    private void reportResponseData(Object objectWithBuffer)
    {
        if (objectWithBuffer != null)
        {
            try
            {
                String result = null;
                if (objectWithBuffer instanceof ByteBuffer)
                {
                    ByteBuffer buffer = (ByteBuffer) objectWithBuffer;
                    result = decodeBuffer(buffer);
                } else if (objectWithBuffer instanceof byte[])
                {
                    byte[] bytes = (byte[]) objectWithBuffer;
                    result = decodeBytes(bytes);
                }
                if (null != result)
                {
                    TransactionMonitorService.getTransactionMonitor().setResponseCorrelationId(result);
                    state.markCorrelated();
                    ThriftEntryInterceptor.reset();
                    if (!TransactionMonitorFlags.strict)
                    {
                        return;
                    }
                }
                LOG.warn(strings[4]);
            } catch (UnsupportedEncodingException exc)
            {
                LOG.error(strings[3], exc);
            }
        }
    }

    /**
     * Reads the bytes between position and limit without moving either; position 4 and limit 20
     * decode 16 bytes starting at array index 4. The variable named arrayOffset holds position().
     * Buffers without an accessible array give null after a warning.
     */
    private String decodeBuffer(ByteBuffer buffer) throws UnsupportedEncodingException
    {
        String result = null;
        if (buffer.hasArray())
        {
            byte[] rawBuffer = buffer.array();

            int arrayOffset = buffer.position();
            int length = buffer.limit() - buffer.position();

            // An unsupported charset name throws UnsupportedEncodingException, which
            // reportResponseData catches.
            result = new String(rawBuffer, arrayOffset, length, strings[1]);

            if (LOG.isDebugEnabled())
            {
                LOG.debug(strings[10] + length + strings[7] + arrayOffset + strings[5] + strings[8]
                        + ThriftCorrelationInterceptor.byteBufferWriteKind + strings[9] + result
                        + "");
            }

        } else
        {
            LOG.warn(strings[6]);
        }
        return result;
    }

    /**
     * Decodes the whole array with the same charset as decodeBuffer, and may throw the same
     * encoding exception.
     */
    private String decodeBytes(byte[] bytes) throws UnsupportedEncodingException
    {
        String result;
        result = new String(bytes, strings[1]);
        if (LOG.isDebugEnabled())
        {
            LOG.debug(strings[0] + result + strings[2] +
                    ThriftCorrelationInterceptor.byteArrayWriteKind);
        }
        return result;
    }
}
