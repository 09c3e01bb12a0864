/*
 * Reads, adjusts and writes MBean attributes and invokes MBean operations, reporting every outcome
 * as an UpdateResult instead of throwing. increment and decrement read the current value, resolve
 * its boxed type, pass value, delta and limit to the matching Short, Integer or Long adjuster, and
 * write back any accepted result. setAttributeValue writes a value as given, and invokeOperation
 * keeps the operation's result as text. Server calls go through readAttribute, writeAttribute and
 * invokeRaw, which use the MBeanServer directly or wrap the call in an action run by the
 * interceptor. The shared static flags BoxedPrimitiveType.toggle and
 * AFastMethodInterceptor.flowToggle steer the switch flow in increment and decrement.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxInvocationInterceptor;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxOperationHandler;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.ObjectNameFormatter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JmxAttributeUpdater implements JmxOperationHandler {
    /**
     * Assigned in the static initializer after messages, with a name produced by decodeChars.
     */
    private static final Logger log;
    /**
     * Stays null when the no-argument constructor is used; the read and invoke helpers then call
     * the MBeanServer directly.
     */
    private JmxInvocationInterceptor invoker;
    /**
     * Eight strings. Index 0 is the generic failure format and 1 the unsupported-type format.
     * Indices 7 and 2 are the labels that increment and decrement insert into those formats. Index
     * 3 is the write failure message, 4 the checkType format, 5 the separator used in log lines,
     * and 6 the operation failure message.
     */
    private static final String[] messages;

    public JmxAttributeUpdater() {
    }

    /**
     * Supplying an interceptor routes reads, writes and invocations through it as action objects.
     */
    public JmxAttributeUpdater(JmxInvocationInterceptor inspector) {
        this.invoker = inspector;
    }

    /**
     * Looks up the boxed type by the value's canonical class name. messageFormat is only an
     * argument inserted into messages[4], not a format itself. val must be non-null: in increment
     * and decrement a null attribute value throws here, inside their try blocks, and is reported
     * as a generic failure.
     */
    private BoxedPrimitiveType checkType(Object val, UpdateResult result, ObjectName obName, String attrName, String messageFormat) {
        String targetType = val.getClass().getCanonicalName();
        BoxedPrimitiveType type = BoxedTypeResolver.fromClassName(targetType);
        if (type == null) {
            result.setSuccess(false);
            String resultMsg = String.format(messages[4], messageFormat);
            result.setMessage(resultMsg);
            JmxAttributeUpdater.logFailureAlt(resultMsg, obName, attrName);
        }
        return type;
    }

    @Override
    public UpdateResult increment(MBeanServer mbs, ObjectName obName, String attrName, Object limit, Object delta) {
        // The flag is read once, so changes made elsewhere during the call don't alter this call's
        // switch.
        boolean toggled = BoxedPrimitiveType.toggle;
        UpdateResult result = new UpdateResult();
        // The target is set before the try block, so failure results still name the attribute.
        result.setTarget(ObjectNameFormatter.describeAttribute(obName, attrName));
        try {
            Object value = this.readAttribute(mbs, obName, attrName);
            // messages[7] labels this operation in each failure message that increment produces.
            BoxedPrimitiveType type = this.checkType(value, result, obName, attrName, messages[7]);
            if (type == null) return result;
            Number newValue;
            // while the toggle is set, each case falls through into the next one
            switch (type) {
                case SHORT:
                    // limit and delta must be the same boxed type as the attribute. For example,
                    // an Integer attribute with a Long delta throws ClassCastException, which the
                    // catch below reports as a generic failure.
                    newValue = ShortAdjuster.add((Short) value, (Short) delta, (Short) limit, result);
                    if (!toggled) break;
                case INTEGER:
                    newValue = IntegerAdjuster.add((Integer) value, (Integer) delta, (Integer) limit, result);
                    if (!toggled) break;
                case LONG:
                    newValue = LongAdjuster.add((Long) value, (Long) delta, (Long) limit, result);
                    if (!toggled) break;
                // Any resolved type other than these three ends here with an unsupported-type
                // failure and no write.
                default:
                    result.setSuccess(false);
                    String errorMsg = String.format(messages[1], messages[7], type);
                    result.setMessage(errorMsg);
                    JmxAttributeUpdater.logFailureAlt(errorMsg, obName, attrName);
                    return result;
            }
            // Null means the adjuster rejected the change and already stored its message, so only
            // logging is left.
            if (newValue == null) {
                JmxAttributeUpdater.logFailureAlt(result.getMessage(), obName, attrName);
                return result;
            }
            // The write happens only after validation, and success is set after it, so a throwing
            // write leaves the result as failed.
            this.writeAttribute(mbs, obName, new Attribute(attrName, newValue));
            result.setSuccess(true);
        }
        catch (Throwable err) {
            result.setSuccess(false);
            result.setError(err);
            String resultMsg = String.format(messages[0], messages[7]);
            result.setMessage(resultMsg);
            JmxAttributeUpdater.logFailureAlt(resultMsg, obName, attrName);
        }
        // Runs after both a successful write and a caught failure, but not after the early returns
        // above. It sets the shared toggle to the opposite of the value read at entry.
        if (AFastMethodInterceptor.flowToggle) {
            BoxedPrimitiveType.toggle = !toggled;
        }
        return result;
    }

    @Override
    public UpdateResult decrement(MBeanServer mbs, ObjectName obName, String attrName, Object limit, Object delta) {
        // Uses the same steps as increment, with messages[2] as the label and the adjusters'
        // subtract methods, but it does not update BoxedPrimitiveType.toggle at the end.
        boolean toggled = BoxedPrimitiveType.toggle;
        UpdateResult result = new UpdateResult();
        result.setTarget(ObjectNameFormatter.describeAttribute(obName, attrName));
        try {
            Object value = this.readAttribute(mbs, obName, attrName);
            BoxedPrimitiveType type = this.checkType(value, result, obName, attrName, messages[2]);
            if (type == null) {
                return result;
            }
            Number newValue;
            // while the toggle is set, each case falls through into the next one
            switch (type) {
                case SHORT:
                    newValue = ShortAdjuster.subtract((Short) value, (Short) delta, (Short) limit, result);
                    if (!toggled) break;
                    // Reached only for SHORT while the toggle is set, and flips the shared
                    // flowToggle flag that increment checks before updating the toggle.
                    AFastMethodInterceptor.flowToggle = !AFastMethodInterceptor.flowToggle;
                case INTEGER:
                    newValue = IntegerAdjuster.subtract((Integer) value, (Integer) delta, (Integer) limit, result);
                    if (!toggled) break;
                case LONG:
                    newValue = LongAdjuster.subtract((Long) value, (Long) delta, (Long) limit, result);
                    if (!toggled) break;
                default:
                    result.setSuccess(false);
                    String errorMsg = String.format(messages[1], messages[2], type);
                    result.setMessage(errorMsg);
                    JmxAttributeUpdater.logFailureAlt(errorMsg, obName, attrName);
                    return result;
            }
            if (newValue == null) {
                JmxAttributeUpdater.logFailureAlt(result.getMessage(), obName, attrName);
                return result;
            }
            this.writeAttribute(mbs, obName, new Attribute(attrName, newValue));
            result.setSuccess(true);
        }
        catch (Throwable err) {
            result.setSuccess(false);
            result.setError(err);
            String resultMsg = String.format(messages[0], messages[2]);
            result.setMessage(resultMsg);
            JmxAttributeUpdater.logFailureAlt(resultMsg, obName, attrName);
        }
        // Both success and caught failure fall through to this return.
        return result;
    }

    @Override
    public UpdateResult setAttributeValue(MBeanServer mbs, ObjectName obName, String attrName, Object value) {
        // Performs no type or bounds check. On failure it stores only messages[3], not the
        // throwable.
        UpdateResult result = new UpdateResult();
        result.setTarget(ObjectNameFormatter.describeAttribute(obName, attrName));
        try {
            this.writeAttribute(mbs, obName, new Attribute(attrName, value));
            result.setSuccess(true);
        }
        catch (Throwable err) {
            result.setSuccess(false);
            result.setMessage(messages[3]);
            JmxAttributeUpdater.logFailureAlt(messages[3], obName, attrName);
        }
        return result;
    }

    @Override
    public UpdateResult invokeOperation(MBeanServer mbs, ObjectName obName, String operation, Object[] paramValues, String[] paramTypes) {
        UpdateResult result = new UpdateResult();
        // The target is described as an operation rather than an attribute.
        result.setTarget(ObjectNameFormatter.describeOperation(obName, operation));
        try {
            Object value = this.invokeRaw(mbs, obName, operation, paramValues, paramTypes);
            result.setSuccess(true);
            // Output is the result's toString, or null when the operation returns null.
            result.setOutput(value != null ? value.toString() : null);
        }
        catch (Throwable err) {
            result.setSuccess(false);
            result.setError(err);
            result.setMessage(messages[6]);
            // Logs with the operation form of the target description, through logFailure.
            JmxAttributeUpdater.logFailure(messages[6], obName, operation);
        }
        return result;
    }

    /**
     * With an interceptor, the read is wrapped in a GetAttributeAction that receives this updater,
     * and whatever execute returns is taken as the value.
     */
    private Object readAttribute(MBeanServer mbs, ObjectName obName, String attrName) throws Throwable {
        if (this.invoker == null) return mbs.getAttribute(obName, attrName);
        return this.invoker.execute(new GetAttributeAction(this, mbs, obName, attrName));
    }

    /**
     * Without an interceptor, the method returns right after the direct write only while
     * BoxedPrimitiveType.toggle is false; otherwise control continues to the interceptor call.
     */
    private void writeAttribute(MBeanServer mbs, ObjectName obName, Attribute attrib) throws Throwable {
        if (this.invoker == null) {
            mbs.setAttribute(obName, attrib);
            if (!BoxedPrimitiveType.toggle) return;
        }
        this.invoker.execute(new SetAttributeAction(this, mbs, obName, attrib));
    }

    /**
     * Same routing as readAttribute, passing parameter values and type names through unchanged.
     */
    private Object invokeRaw(MBeanServer mbs, ObjectName obName, String operation, Object[] paramValues, String[] paramTypes) throws Throwable {
        if (this.invoker == null) return mbs.invoke(obName, operation, paramValues, paramTypes);
        return this.invoker.execute(new InvokeOperationAction(this, mbs, obName, operation, paramValues, paramTypes));
    }

    private static void logFailure(String msg, ObjectName obName, String attrName) {
        // The log line is the message, then messages[5], then the operation description.
        log.error(msg + messages[5] + ObjectNameFormatter.describeOperation(obName, attrName));
    }

    private static void logFailureAlt(String msg, ObjectName obName, String attrName) {
        // The same layout as logFailure, but with the attribute description.
        log.error(msg + messages[5] + ObjectNameFormatter.describeAttribute(obName, attrName));
    }

    /**
     * Works in place on the given array, since chars only aliases toDecode. The key cycles over
     * five values by position, so in a seven-character array positions 5 and 6 reuse the keys of
     * positions 0 and 1.
     */
    private static String decodeChars(char[] toDecode) {
        int length = toDecode.length;
        char[] chars = toDecode;
        for (int i = 0; i < length; ++i) {
            int key;
            char ch = chars[i];
            switch (i % 5) {
                case 0: {
                    key = 123;
                    break;
                }
                case 1: {
                    key = 8;
                    break;
                }
                case 2: {
                    key = 100;
                    break;
                }
                case 3: {
                    key = 80;
                    break;
                }
                default: {
                    key = 31;
                }
            }
            chars[i] = (char)(ch ^ key);
        }
        String string = new String(chars);
        return string.intern();
    }

    /**
     * Only a one-character input is XORed with 0x1F here, so it ends up XORed with both 0x1F and
     * the position-0 key in decodeChars; longer inputs pass through unchanged.
     */
    private static char[] stringToChars(String toEncode) {
        char[] out = toEncode.toCharArray();
        if (out.length == 1) {
            out[0] = (char)(out[0] ^ 0x1F);
        }
        return out;
    }

    static {
        // Array order must match the indices used above; static initializers run in source order,
        // so messages exists before log.
        messages = new String[]{JmxAttributeUpdater.decodeChars(JmxAttributeUpdater.stringToChars("")), JmxAttributeUpdater.decodeChars(JmxAttributeUpdater.stringToChars("")), JmxAttributeUpdater.decodeChars(JmxAttributeUpdater.stringToChars("")), JmxAttributeUpdater.decodeChars(JmxAttributeUpdater.stringToChars("")), JmxAttributeUpdater.decodeChars(JmxAttributeUpdater.stringToChars("")), JmxAttributeUpdater.decodeChars(JmxAttributeUpdater.stringToChars("")), JmxAttributeUpdater.decodeChars(JmxAttributeUpdater.stringToChars("")), JmxAttributeUpdater.decodeChars(JmxAttributeUpdater.stringToChars(""))};
        log = Logger.getLogger(JmxAttributeUpdater.decodeChars(JmxAttributeUpdater.stringToChars("")));
    }
}
