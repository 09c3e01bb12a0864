package com.fenvetra.ee.util.string;

public class StringConversions extends StringUtils {
}
