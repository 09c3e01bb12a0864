package com.fenvetra.ee.util.string;

/**
 * Splits a looked-up node name into its prefix and the remainder.
 */
final class CustomReceiverExitInterceptor {
    private CustomReceiverExitInterceptor() {
    }

    static String[] split(String nodeName) {
        if (!nodeName.startsWith(StringUtils.LOOKUP_PREFIX)) {
            return new String[]{nodeName};
        }
        return new String[]{StringUtils.LOOKUP_PREFIX, nodeName.substring(StringUtils.LOOKUP_PREFIX.length())};
    }
}
