/*
 * Records a message body for SQS batch sends as a custom exit call. buildArgument picks the first
 * call argument, and recordValue hands that object and the message body to SqsMessageRecorder
 * together with this class's logger. The base class drives the order of these calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Exit call interceptor for SQS message send batch.
 */
public class SqsSendMessageBatchInterceptor extends AbstractCustomExitCall {

  private static final Logger logger = Logger.getLogger(decodeCharArray(toXorChars("")));
  private static final String name = decodeCharArray(toXorChars(""));
  private static final String description = decodeCharArray(toXorChars(""));
  /**
   * Taken from the enum ordinal, so reordering FastInterceptorClassRegistry.Id changes this value.
   */
  private static final int interceptorId = FastInterceptorClassRegistry.Id.SQSSendMessageBatchExitInterceptor.ordinal();


  @Override
  protected Object buildArgument(Object[] objArray) {
    // Only the first argument is used; a call with no arguments throws
    // ArrayIndexOutOfBoundsException here.
    return objArray[0];
  }

  @Override
  protected void recordValue(Object obj, String messsageBody) throws ClassNotFoundException,
      ReflectionException2 {
    // Reflection failures are not caught here; they reach the base class through the declared
    // exceptions.
    SqsMessageRecorder.record(logger, messsageBody, obj);
  }

  @Override
  protected Logger getLogger() {
    return logger;
  }

  @Override
  public int getInterceptorId() {
    return interceptorId;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  /**
   * Alters only one-character input, by an XOR with a single constant; the returned array is
   * always a new copy.
   */
  private static char[] toXorChars(String str) {
    char[] chars = str.toCharArray();
    if (chars.length == 1) {
        chars[0] = (char) (chars[0] ^ 1);
    }
    return chars;
  }

  /**
   * Overwrites the given array, XORing each char with a constant chosen by index modulo 5, and
   * returns the interned result.
   */
  private static String decodeCharArray(char[] chars) {
    for (int i = 0, len = chars.length; i < len; i++) {
        chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 2 : i % 5 == 1 ? 27 : i % 5 == 2 ? 117 : i % 5 == 3 ? 60 : 1));
    }
    return new String(chars).intern();
  }
}
