package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorRedirectRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpCodeError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpPageError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorLogRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.ConcurrentMapWrapper;

public final class ErrorFactory {
    private static volatile IgnoredExceptionFilter ignoredExceptionFilter;
    private static volatile ErrorMatcher exceptionMatcher = new ErrorMatcher(null, null);
    private static volatile StringMatch[] messageMatches = new StringMatch[0];
    private static final CacheMap<String, HttpCodeError> httpCodeErrors = new ConcurrentMapWrapper<String, HttpCodeError>();
    private static final CacheMap<String, HttpPageError> httpPageErrors = new ConcurrentMapWrapper<String, HttpPageError>();

    private ErrorFactory() {
    }

    public static ErrorInfo create(Throwable error, String message) {
        ErrorRecord record = new ErrorRecord(error, message, null);
        if (isIgnored(error, message)) {
            return new IgnoredError(record);
        }
        return new ErrorLogRecord(record);
    }

    public static ErrorInfo createError(Object error, String message) {
        if (error instanceof Throwable) {
            return create((Throwable) error, message);
        }
        return create(new Throwable(String.valueOf(error)), message);
    }

    public static ErrorInfo createError(HttpErrorCode code, String status) {
        String key = code.getName() + ':' + status;
        HttpCodeError error = httpCodeErrors.get(key);
        if (error == null) {
            error = new HttpCodeError(code, status);
            HttpCodeError old = httpCodeErrors.putIfAbsent(key, error);
            if (old != null) {
                error = old;
            }
        }
        return error;
    }

    public static ErrorInfo createError(ErrorRedirectRule rule, String uri) {
        String key = rule.getName();
        HttpPageError error = httpPageErrors.get(key);
        if (error == null) {
            error = new HttpPageError(rule, uri);
            HttpPageError old = httpPageErrors.putIfAbsent(key, error);
            if (old != null) {
                error = old;
            }
        }
        return error;
    }

    static boolean isIgnored(Throwable error, String message) {
        IgnoredExceptionFilter filter = ignoredExceptionFilter;
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (filter != null && filter.isIgnored(t)) {
                return true;
            }
            if (exceptionMatcher.matches(t.getClass().getName(), t.getMessage())) {
                return true;
            }
        }
        if (message != null) {
            for (StringMatch match : messageMatches) {
                if (match != null && match.matchString(message)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void registerMatches(String[] compoundKeys, StringMatch[] matches) {
        exceptionMatcher = new ErrorMatcher(compoundKeys, matches);
    }

    public static void registerMatches(StringMatch[] matches) {
        messageMatches = matches != null ? matches : new StringMatch[0];
    }

    public static void setIgnoredExceptionFilter(IgnoredExceptionFilter filter) {
        ignoredExceptionFilter = filter;
    }

    public static void reset() {
        httpCodeErrors.clear();
        httpPageErrors.clear();
    }
}
