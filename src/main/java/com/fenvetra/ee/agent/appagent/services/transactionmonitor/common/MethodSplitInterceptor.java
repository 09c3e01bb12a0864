package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The interceptor that the servlet monitor binds to the methods named by the
 * method split rules of servlet match rules; the splitting itself is
 * {@link GenericTransactionMethodSplitter}'s.
 */
public class MethodSplitInterceptor extends GenericTransactionMethodSplitter {
}
