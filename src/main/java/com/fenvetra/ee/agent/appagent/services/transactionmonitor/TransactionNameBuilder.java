/*
 * Extends BackendIdentityResolver to build an exit point's key from the host and port the
 * superclass supplies, plus a name taken from the exit point by ExitPointParams.extractName.
 * resolveTarget extracts that name and marks the builder resolved; buildKey calls it lazily when
 * needed and then chooses one of two prefixes depending on whether a non-empty name was found.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Builds the key for an exit point from its host, port and resolved name.
 */
public class TransactionNameBuilder extends BackendIdentityResolver {
    /**
     * Prefix for keys that carry a resolved name; labels2[0] is the prefix used when no name is
     * available.
     */
    public static final String keyPrefix = decode(decodeChars(""));
    private static final String[] labels2;
    private static final Logger logger;

    static {
        String[] values = new String[2];
        values[0] = decode(decodeChars(""));
        values[1] = decode(decodeChars(""));
        labels2 = values;
        logger = Logger.getLogger(decode(decodeChars("")));
    }

    /**
     * resolveTarget sets both fields; initialized stays true even when the extracted name is null,
     * so buildKey never repeats the extraction.
     */
    private String resolvedName = null;
    private boolean initialized = false;

    public TransactionNameBuilder(ExitCallInterceptor interceptor) {
        super(interceptor);
    }

    @Override
    public void resolveTarget(Object exitPoint) {
        // Superclass resolution runs first, then the name is extracted; buildKey uses both results
        // through getHost, getPort and resolvedName.
        super.resolveTarget(exitPoint);
        resolvedName = ExitPointParams.extractName(exitPoint);
        if (logger.isDebugEnabled()) {
            logger.debug(labels2[1] + resolvedName);
        }
        initialized = true;
    }

    @Override
    public boolean isResolved() {
        return initialized;
    }

    @Override
    public String buildKey(Object exitPoint) {
        int dumbArseVar = ThriftExitCallInterceptor.skipFlag;
        if (!initialized) {
            resolveTarget(exitPoint);
        }

        // The null test guards the isEmpty call; a null and an empty name both take this
        // labels2[0] branch.
        if (resolvedName == null || StringUtils.isEmpty(resolvedName)) {
            // getHost() must not be null here because its length is read unconditionally, while
            // the port is optional. The capacity is only a sizing hint: with host "db1" and port
            // "5432" it is labels2[0].length() + 3 + 4 + 1, and StringBuilder grows if that is
            // short.
            int length = labels2[0].length() + getHost().length();
            if (getPort() != null) {
                length += getPort().length() + 1;
            }
            StringBuilder builder = new StringBuilder(length);
            builder
                    .append(labels2[0])
                    .append(getHost());

            if (getPort() != null)
                builder.append("").append(getPort());

            return builder.toString();
        } else {
            // In this branch resolvedName is non-null and non-empty, so its length is always added
            // to the capacity and it is always appended.
            int length = keyPrefix.length() + getHost().length();
            if (getPort() != null) {
                length += 1 + getPort().length();
            }
            if (resolvedName != null) {
                length += 1 + resolvedName.length();
            }
            StringBuilder builder = new StringBuilder(length);
            builder
                    .append(keyPrefix)
                    .append(getHost());

            if (getPort() != null)
                builder.append("").append(getPort());

            if (resolvedName != null)
                builder.append("").append(resolvedName);

            String s = builder.toString();
            if (dumbArseVar != 0) {
                AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
            }
            return s;
        }
    }

    /**
     * Returns null until resolveTarget has run, and stays null afterwards if extraction yields no
     * name.
     */
    public String getResolvedName() {
        return resolvedName;
    }

    // Decodes the obfuscated string constants: a lone char is pre-XORed, then each char is XORed by position.
    private static char[] decodeChars(String text) {
        char[] data = text.toCharArray();
        if (data.length == 1) {
            data[0] = (char) (74 ^ data[0]);
        }
        return data;
    }

    /**
     * Same positional XOR scheme as in ServiceMonitorConfigurer but with its own five keys; index
     * 6 gives 6 % 5 = 1, so that char uses 49.
     */
    private static String decode(final char[] input) {
        int i = 0, len = input.length;
        for (; i < len; i++) {
            char c = input[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 94);
                    break;
                case 1:
                    c = (char) (c ^ 49);
                    break;
                case 2:
                    c = (char) (c ^ 26);
                    break;
                case 3:
                    c = (char) (c ^ 52);
                    break;
                default:
                    c = (char) (c ^ 74);
                    break;
            }
            input[i] = c;
        }
        return new String(input).intern();
    }
}
