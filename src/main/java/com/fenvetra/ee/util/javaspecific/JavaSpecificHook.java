package com.fenvetra.ee.util.javaspecific;

public interface JavaSpecificHook extends Runnable {
}
