/*
 * Reads a client id from the tail of an inbound message buffer when the intercepted method starts,
 * and hands it to the transaction monitor as the incoming client id. onMethodBegin reaches a
 * transport object through a field of the third argument. It then uses readInt and readString to
 * call methods on that object by reflection, at positions counted back from an end position the
 * object reports. Per-thread argument arrays and a per-thread byte buffer are reused across calls.
 * Every path returns null and shouldCallOnMethodEnd returns false, so no state carries to method
 * end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CqlRemotingCorrelationInterceptor extends AbstractBciInterceptor {
  private static final String[] strings;
  
  private static final Logger LOG;
  
  private static final int interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingIncomingCorrelationInterceptor.ordinal();
  
  private static final String interceptorName = decode(prepare(""));
  
  private static final String interceptorDescription = decode(prepare(""));
  
  private static final Class<?>[] intParamTypes = new Class[] { int.class };
  
  private static final Class<?>[] readStringParamTypes = new Class[] { int.class, byte[].class, int.class, int.class };
  
  private static final int MAX_MESSAGE_LENGTH = 1024;

  private static final int MIN_MESSAGE_LENGTH = 20;
  
  private static final int INITIAL_BUFFER_SIZE = 1024;
  
  /**
   * Per-thread argument arrays are reused for every reflective read, so each call overwrites the
   * previous values instead of allocating. Their slots must line up with intParamTypes and
   * readStringParamTypes.
   */
  private static final ThreadLocal<Object[]> intArgsHolder = new IntArgsThreadLocal();
  
  private static final ThreadLocal<Object[]> stringArgsHolder = new StringArgsThreadLocal();
  
  private static final ThreadLocal<byte[]> byteBufferHolder = new ByteBufferThreadLocal();
  
  @Override
  public Object onMethodBegin(Object object, String className, String methodName, Object[] params, int frameHash) {
    // The counter value only decides which extra debug messages are logged and whether the
    // labelled blocks leave early; the client id is set the same way either way.
    int i = TransactionMonitorBase.counter;
    Object nativeTransport = getNestedObject(params[2]);
    if (nativeTransport != null)
      try {
        int min = ((Integer)ReflectionHelper.invokeNoArg(nativeTransport, strings[4])).intValue();
        // The marker int is expected at the end position minus six, and min is the lowest position
        // the object reports; every derived position must stay strictly above min. Example: end
        // 200 and min 10 put the marker at 194 and the length at 190, and a length of 30 puts the
        // id start at 160.
        int clientIdLenIdx = ((Integer)ReflectionHelper.invokeNoArg(nativeTransport, strings[8])).intValue() - 6;
        // Looks for a marker int near the end of the data and, before it, a length-prefixed client id.
        if (clientIdLenIdx > min) {
          markerCheck: {
            // readInt returns Integer.MIN_VALUE when the reflective call fails, which never equals
            // the marker, so a failed read counts as no marker.
            if (readInt(nativeTransport, clientIdLenIdx) == -1091568946) {
              LOG.debug(strings[9]);
              // The length int sits four bytes before the marker.
              clientIdLenIdx -= 4;
              if (clientIdLenIdx > min) {
                int clientIdLen = readInt(nativeTransport, clientIdLenIdx);
                lengthCheck: {
                  // The length must be strictly between 20 and 1024; a failed read, which yields
                  // Integer.MIN_VALUE, is rejected here too.
                  if (clientIdLen > 20 && clientIdLen < 1024) {
                    if (LOG.isDebugEnabled()) {
                      String str = strings[5];
                      LOG.debug(str + clientIdLen);
                    } 
                    // The id bytes end where the length field begins, so the id starts at the
                    // length position minus the length.
                    int clientIdIdx = clientIdLenIdx - clientIdLen;
                    if (clientIdIdx > min) {
                      String clientId = readString(nativeTransport, clientIdIdx, clientIdLen);
                      // readString returns null if the read or the charset lookup fails, and in
                      // that case no client id is set.
                      if (clientId != null) {
                        if (LOG.isDebugEnabled())
                          LOG.debug(strings[12] + clientId); 
                        ComponentIdentity.getTransactionMonitor().setIncomingClientId(clientId);
                        if (i != 0)
                          LOG.debug(strings[7]);
                      } else {
                        LOG.debug(strings[7]);
                      }
                      if (i == 0)
                        break lengthCheck;
                    } 
                    LOG.debug(strings[6]);
                    if (i == 0)
                      break lengthCheck;
                  }
                  if (LOG.isDebugEnabled()) {
                    String str = strings[10];
                    LOG.debug(str + clientIdLen);
                  } 
                }
                if (i == 0)
                  break markerCheck;
              }
              LOG.debug(strings[14]);
              if (i != 0)
                LOG.debug(strings[13]);
            } else {
              LOG.debug(strings[13]);
            } 
          }
          if (i == 0)
            return null;
        }
        LOG.debug(strings[11]);
      } catch (ReflectionException2 e) {
        if (!e.isAlreadyLogged()) {
          LOG.error(strings[0] + e);
          LOG.debug(strings[1], (Throwable)e);
        } 
      }  
    return null;
  }
  
  @Override
  public void onMethodEnd(Object invokedObject, Object state, String className, String methodName, Object[] params, Throwable exception, Object returnValue, int frameHash) {}
  
  /**
   * Returns the value of a named field of the argument, or null if the field is null or cannot be
   * read. A null result makes onMethodBegin skip all reads.
   */
  private Object getNestedObject(Object impl) {
    Object nativeTransport = null;
    try {
      nativeTransport = ReflectionHelper.getFieldValue(impl, strings[18]);
      if (nativeTransport == null)
        LOG.debug(strings[17]); 
    } catch (ReflectionException2 e) {
      if (!e.isAlreadyLogged()) {
        LOG.error(strings[0] + e);
        LOG.debug(strings[1], (Throwable)e);
      } 
    } 
    return nativeTransport;
  }
  
  /**
   * Asks the transport to copy len bytes starting at position into the start of the per-thread
   * buffer, then builds a string from them with the charset named in strings[3]. Returns null on a
   * reflection or charset failure. The String constructor copies the bytes, so later reuse of the
   * buffer does not change the result.
   */
  private String readString(Object nativeTransport, int position, int len) {
    String result = null;
    try {
      Object[] objects = stringArgsHolder.get();
      byte[] bytes = getByteBuffer(len);
      objects[0] = Integer.valueOf(position);
      objects[1] = bytes;
      objects[2] = Integer.valueOf(0);
      objects[3] = Integer.valueOf(len);
      ReflectionHelper.invokeMethodChecked(nativeTransport, strings[2], readStringParamTypes, objects);
      String str = strings[3];
      result = new String(bytes, 0, len, str);
    } catch (ReflectionException2 e) {
      if (!e.isAlreadyLogged()) {
        LOG.error(strings[0] + e);
        LOG.debug(strings[1], (Throwable)e);
      } 
    } catch (UnsupportedEncodingException uee) {
    
    } 
    return result;
  }
  
  /**
   * When the per-thread buffer is shorter than size, it is replaced by one twice as long and
   * stored back for later calls. It is zero-filled each time, so bytes the read leaves untouched
   * are zero rather than left over from an earlier call.
   */
  private byte[] getByteBuffer(int size) {
    byte[] buffer = byteBufferHolder.get();
    if (buffer.length < size) {
      buffer = new byte[buffer.length * 2];
      byteBufferHolder.set(buffer);
    } 
    Arrays.fill(buffer, (byte)0);
    return buffer;
  }
  
  /**
   * Calls the transport's int-reading method with position as its only argument, and returns
   * Integer.MIN_VALUE if the call fails.
   */
  private static int readInt(Object nativeTransport, int position) {
    int result = -2147483648;
    Object[] params = intArgsHolder.get();
    params[0] = Integer.valueOf(position);
    try {
      Integer resultInt = (Integer)ReflectionHelper.invokeMethodChecked(nativeTransport, strings[15], intParamTypes, params);
      result = resultInt.intValue();
    } catch (ReflectionException2 e) {
      if (!e.isAlreadyLogged()) {
        LOG.error(strings[16] + e);
        LOG.debug(strings[1], (Throwable)e);
      } 
    } 
    return result;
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
    return interceptorDescription;
  }
  
  @Override
  public boolean shouldPassParamsToOnMethodBegin() {
    return true;
  }
  
  @Override
  public boolean shouldCallOnMethodEnd() {
    return false;
  }
  
  private static char[] prepare(String encoded) {
    char[] chars = encoded.toCharArray();
    if ((chars.length == 1)) {
      chars[0] = (char)(chars[0] ^ 0x1E);
    } 
    return chars;
  }
  
  private static String decode(char[] chars) {
    for (int i = 0, length = chars.length; i < length; i++) {
      switch (i % 5) {
        case 0:
          chars[i] = (char)(chars[i] ^ 0x19);
          break;
        case 1:
          chars[i] = (char)(chars[i] ^ 0x43);
          break;
        case 2:
          chars[i] = (char)(chars[i] ^ 0x47);
          break;
        case 3:
          chars[i] = (char)(chars[i] ^ 0x4);
          break;
        default:
          chars[i] = (char)(chars[i] ^ 0x1E); break;
      } 
    } 
    return (new String(chars)).intern();
  }
  
  static {
    // Every entry must be filled before any method runs, since onMethodBegin and the helpers index
    // into this array up to 18.
    String[] values = new String[19];
    values[0] = decode(prepare(""));
    values[1] = decode(prepare(""));
    values[2] = decode(prepare(""));
    values[3] = decode(prepare(""));
    values[4] = decode(prepare(""));
    values[5] = decode(prepare(""));
    values[6] = decode(prepare(""));
    values[7] = decode(prepare(""));
    values[8] = decode(prepare(""));
    values[9] = decode(prepare(""));
    values[10] = decode(prepare(""));
    values[11] = decode(prepare(""));
    values[12] = decode(prepare(""));
    values[13] = decode(prepare(""));
    values[14] = decode(prepare(""));
    values[15] = decode(prepare(""));
    values[16] = decode(prepare(""));
    values[17] = decode(prepare(""));
    values[18] = decode(prepare(""));
    strings = values;
    LOG = Logger.getLogger(decode(prepare("")));
  }
}
