package com.fenvetra.ee.util.string;

public class Strings extends StringUtils {
}
