/*
 * Turns a method signature and the class name from a stack trace into a ResolvedCall with a call
 * type. resolve tries, in order: a snapshot target registered for the full signature, then the
 * script and JRuby parsers when their flags are set, then a target registered for a leading part
 * of the signature, then a check on the class name, and finally a plain call typed POJO, or POCO
 * when the agent kernel reports .NET. The string constants are decoded once at class load by
 * toXorChars followed by decodeString and serve as prefixes, markers and log text.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotTarget;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCalls;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ResolvedCallFactory {

    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    private static final AgentLogger agentLogger = new LoggerAdapter(logger);
    /**
     * Marker that createColdFusionCall looks for; the argument text starts MARKER_LENGTH
     * characters after the marker's index.
     */
    private static final String separator = decodeString(toXorChars(""));
    private static final int MARKER_LENGTH = 5;

    private static final String EMPTY = "";
    private static final String PREFIX_TO_STRIP = decodeString(toXorChars(""));
    private static final String DELIMITER = decodeString(toXorChars(""));

    private static final String[] ENCODED_STRINGS = new String[] {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
    };

    /**
     * Forwards className and methodName as resolve's methodSignature and stackTraceClassName, and
     * captureCaller and captureArgs as its isScript and isJRuby flags.
     */
    public com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall create(String className, String methodName, String functionName, boolean captureCaller, boolean captureArgs) {
        return resolve(className, methodName, functionName, captureCaller, captureArgs);
    }

    public com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall resolve(String methodSignature, String stackTraceClassName, String functionName, boolean isScript, boolean isJRuby) {
        boolean _cs = AbstractCallStackSampler.shuttingDown;

        // A registered target with a call type wins over every other rule.
        SnapshotTarget st = SnapshotService3.findTarget(methodSignature);
        if (st != null && st.getCallType() != null) {
            return ResolvedCalls.create(st.getName(), EMPTY, stackTraceClassName, st.getCallType());
        }
        lookup:
        {
            if (isScript) {
                com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall resolvedCall = createColdFusionCall(methodSignature, stackTraceClassName);
                if (resolvedCall != null) {
                    return resolvedCall;
                }
                // Unless the sampler is shutting down, a script frame that is not matched leaves
                // the block at once, skipping the JRuby and prefix lookups.
                if (!_cs) {
                    break lookup;
                }
            }
            if (isJRuby) {
                com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall resolvedCall = createJRubyCall(methodSignature, functionName);
                if (resolvedCall != null) {
                    return resolvedCall;
                }
                if (!_cs) {
                    break lookup;
                }
            }

            if (methodSignature.contains("")) {
                // Replaces st, so the class-name check below sees the result of this lookup when
                // it ran rather than the first one.
                st = SnapshotService3.findTarget(methodSignature.substring(0, methodSignature.indexOf("")));
                if (st != null && st.getCallType() != null) {
                    return ResolvedCalls.create(ENCODED_STRINGS[1], st.getName(), "", stackTraceClassName, st.getCallType());
                }
            }
        }

        // Fires only when the last findTarget call returned null and the class name contains the
        // constant; the signature then becomes the second field and the call type comes from
        // resolveCallType.
        if (st == null && stackTraceClassName.contains(ENCODED_STRINGS[2])) {
            return ResolvedCalls.create(ENCODED_STRINGS[0],
                       methodSignature,
                       resolveCallType());
        }

        // Fallback: the signature and class name are kept as they are.
        return ResolvedCalls.create(methodSignature, "", stackTraceClassName, resolveCallType());
    }


    private CallType resolveCallType() {
        return AgentKernel.getInstance().isDotNet() ? CallType.POCO : CallType.POJO;
    }


    private com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall createJRubyCall(String methodSignature, String functionName) {
        // Needs both the expected prefix and a non-null function name; a null node name from
        // StringUtils.parseNodeName also yields null, so resolve carries on.
        if ((methodSignature.startsWith(ENCODED_STRINGS[10]) && functionName != null)) {
            String nodeType = StringUtils.parseNodeName(methodSignature, agentLogger);
            if (nodeType != null) {
                return ResolvedCalls.create(functionName, "", nodeType, CallType.JRUBY);
            }
        }
        return null;
    }


    private com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall createColdFusionCall(String methodSignature, String callee) {
        // Returns null only when the signature lacks the expected prefix, so resolve falls
        // through; every other signature goes on to build a ColdFusion call.
        if (!methodSignature.startsWith(ENCODED_STRINGS[9])) {
            return null;
        } else if ((methodSignature.contains(separator) && (callee.equals(ENCODED_STRINGS[7]) || callee.equals(ENCODED_STRINGS[4])))) {
            // Example: a marker at index 20 puts the arguments at index 25 to the end, and the tag
            // name is cut from index 2 to 20, stripped of PREFIX_TO_STRIP and split on DELIMITER,
            // keeping the first piece.
            int indexOfMarker = methodSignature.indexOf(separator);
            int indexOfArgs = indexOfMarker + MARKER_LENGTH;
            int indexOfPart2 = 2;
            String tagName = StringSplitter.split(methodSignature.substring(indexOfPart2, indexOfMarker).replace(PREFIX_TO_STRIP, EMPTY), DELIMITER)[0];
            String args = methodSignature.substring(indexOfArgs);
            // The check avoids building the message when tracing is off.
            if (logger.isTraceEnabled()) {
                logger.trace(ENCODED_STRINGS[8] + methodSignature + ENCODED_STRINGS[6] + callee + ENCODED_STRINGS[5] + tagName + ENCODED_STRINGS[3] + args);
            }
            return ResolvedCalls.create(tagName, EMPTY, args, CallType.COLD_FUSION_FUNCTION);
        } else {
            // Without the marker or a matching callee, the tag name is taken from index 2 to the
            // end and the call is typed as a script.
            int indexOfPart2 = 2;
            String tagName = StringSplitter.split(methodSignature.substring(indexOfPart2).replace(PREFIX_TO_STRIP, EMPTY), DELIMITER)[0];
            if (logger.isTraceEnabled()) {
                logger.trace(ENCODED_STRINGS[8] + methodSignature + ENCODED_STRINGS[6] + callee + ENCODED_STRINGS[5] + tagName);
            }
            return ResolvedCalls.create(tagName, CallType.COLD_FUSION_SCRIPT);
        }
    }


    // First step of decoding the encoded string constants
    private static char[] toXorChars(String origString) {
        // toCharArray gives a fresh array, so decodeString can change it in place; only a
        // one-character input gets this extra XOR with 0x2d.
        char[] bytesStr = origString.toCharArray();
        if (bytesStr.length == 1) {
            bytesStr[0] ^= 0x2d;
        }
        return bytesStr;
    }


    // Second step: XOR with a repeating five-value key
    private static String decodeString(char[] bytesStr) {
        // Positions 0, 5, 10 and so on use the same key value, since the key is picked by index
        // modulo 5.
        for (int i = 0, total = bytesStr.length; i < total; i++) {
            bytesStr[i] = (char)(bytesStr[i] ^ (i % 5 == 0 ? 15 :
                            (i % 5 == 1 ? 94 :
                             (i % 5 == 2 ? 24 :
                              (i % 5 == 3 ? 71 :
                               45)))));
        }
        return new String(bytesStr).intern();
    }

}
