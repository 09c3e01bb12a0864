/*
 * Error entry built from an error log record. The record's throwable snapshot is its identity, a
 * hash of that snapshot becomes its int key, and the record's message joined with the hash forms
 * its identifier. toAdThrowables converts the snapshot and its cause chain into an array of
 * ADThrowable objects, each carrying a class name and converted stack frames.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ThrowableSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorLogRecord;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ADStackTraceElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ADThrowable;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;

public class StackTraceErrorEntry
extends AbstractErrorEntry {
    private final ErrorLogRecord record;
    private final IntErrorKey key;
    private final String uniqueId;
    private int errorHash;

    /**
     * The record's throwable must be non-null. Otherwise the base constructor throws
     * IllegalArgumentException before hashOf ever runs.
     */
    public StackTraceErrorEntry(ErrorLogRecord entry) {
        super(entry.getThrowable());
        this.record = entry;
        this.errorHash = ErrorIdGenerator.hashOf(entry.getThrowable());
        this.key = new IntErrorKey(this.errorHash);
        // Message and hash are joined as text: message "Timeout" with hash 42 gives "Timeout42",
        // and a null message gives "null42".
        this.uniqueId = entry.getMessage() + String.valueOf(this.errorHash);
    }

    public final ADThrowable[] toAdThrowables() {
        // The static flag is copied once, so the whole walk sees one value even if the field
        // changes meanwhile.
        int controlFlag = AbstractErrorEntry.controlFlag;
        ArrayList<ADThrowable> excpAsThrowable = new ArrayList<ADThrowable>();
        ThrowableSnapshot throwableSnapshot = this.record.getThrowable();
        // Walks from the outermost throwable through each getCause, adding one ADThrowable per
        // level. Index 0 is thus the top-level error and the last element is the deepest cause.
        while (throwableSnapshot != null) {
            ArrayList<ADStackTraceElement> tmpElems = new ArrayList<ADStackTraceElement>();
            ADThrowable throwable = new ADThrowable();
            StackTraceElement[] elems = throwableSnapshot.getStackTrace();
            throwable.setClassName(throwableSnapshot.getClassName());
            int i = 0;
            while (i < elems.length) {
                ADStackTraceElement stackTraceElement = new ADStackTraceElement();
                StackTraceElement elem = elems[i];
                // With the flag at zero, null frames are skipped, so the output can hold fewer
                // frames than the snapshot's trace.
                if (elem != null || controlFlag != 0) {
                    stackTraceElement.setClassName(elem.getClassName());
                    stackTraceElement.setMethodName(elem.getMethodName());
                    stackTraceElement.setFileName(elem.getFileName());
                    stackTraceElement.setLineNumber(elem.getLineNumber());
                    tmpElems.add(stackTraceElement);
                }
                ++i;
                if (controlFlag != 0) break;
            }
            // Kept frames are copied into an array sized exactly to how many were kept.
            ADStackTraceElement[] adStackTraceElements = new ADStackTraceElement[tmpElems.size()];
            CollectionUtil.copyToArray(tmpElems, adStackTraceElements);
            throwable.setAdStackTraceElements(adStackTraceElements);
            excpAsThrowable.add(throwable);
            throwableSnapshot = throwableSnapshot.getCause();
            if (controlFlag != 0) break;
        }
        ADThrowable[] adThrowables = new ADThrowable[excpAsThrowable.size()];
        CollectionUtil.copyToArray(excpAsThrowable, adThrowables);
        return adThrowables;
    }

    public ErrorLogRecord getRecord() {
        return this.record;
    }

    /**
     * Returns the same record as getRecord.
     */
    public ErrorLogRecord getDelegate() {
        return this.record;
    }

    public ComponentId getErrorComponentId() {
        // A new ComponentId is built on each call from the error id, which stays -1 until
        // setErrorId is called.
        return new ComponentId(getErrorId());
    }

    @Override
    public ErrorType getErrorType() {
        return ErrorType.STACK_TRACE;
    }

    @Override
    public boolean matches(String pattern) {
        // Stack trace entries never match any pattern.
        return false;
    }

    @Override
    public String getTitle() {
        return this.record.getMessage();
    }

    @Override
    public String getSummary() {
        return this.getTitle();
    }

    @Override
    public ErrorKey getKey() {
        return this.key;
    }

    @Override
    public String getIdentifier() {
        return this.uniqueId;
    }

    @Override
    public String getDetail() {
        // Stack trace entries keep no detail, location or source name, so these getters return
        // null.
        return null;
    }

    @Override
    public String getLocation() {
        return null;
    }

    @Override
    public String getSourceName() {
        return null;
    }
}
