package com.fenvetra.ee.util.string;

public class StringChecks extends StringUtils {
}
