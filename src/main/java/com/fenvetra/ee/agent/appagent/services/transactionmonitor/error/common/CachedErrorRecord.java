/*
 * Presents a SampleTask as an ErrorInfo as well, so one object can serve both views. The ErrorInfo
 * accessors call the SampleTask getters on this same object, so both views share one set of cached
 * values. The id and errorId fields and the HTTP status and error flag are held only here and are
 * filled in by their setters. Hash code and the reported state come from the wrapped object, and
 * equals passes the argument straight to the wrapped object's equals.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SampleTask;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedErrorWrapper;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;

/**
 * <p>
 * Wraps a {@link SampleTask} and caches its details, name, message and summary
 * after the first lookup. All other calls go straight to the wrapped instance.
 * </p>
 *
 */
public class CachedErrorRecord
implements SampleTask, ErrorInfo
{
    private final SampleTask delegate;
    /**
     * Each cache field is filled by the first call that gets a non-null value from the delegate. A
     * null result is not stored, so the delegate is asked again next time. A non-null value is
     * kept for the life of this wrapper, even if the delegate's value later changes.
     */
    private ErrorKey cachedDetails;
    private String cachedName;
    private String cachedMessage;
    private String cachedSummary;
    /**
     * Only setDetached writes this. It is volatile, so a value set by one thread is seen by other
     * threads.
     */
    private volatile boolean detached;
    /**
     * Both ids stay -1 until setId or setErrorId is called. errorFlag starts true, and httpStatus
     * starts at 0 until its setter runs.
     */
    private long id = -1L;
    private long errorId = -1L;
    private int httpStatus;
    private boolean errorFlag = true;
    
    public CachedErrorRecord(SampleTask delegate)
    {
        this.delegate = delegate;
    }

    public SampleTask getDelegate()
    {
        return this.delegate;
    }

    public void setDetached(boolean detached)
    {
        this.detached = detached;
    }

    public ErrorType getType()
    {
        return this.delegate.getType();
    }

    public boolean matchesName(String name)
    {
        return this.delegate.matchesName(name);
    }

    public long getTimestamp()
    {
        return this.delegate.getTimestamp();
    }

    public void setTimestamp(long timestamp)
    {
        this.delegate.setTimestamp(timestamp);
    }

    public boolean isActive()
    {
        return this.delegate.isActive();
    }

    public void setEnabled(boolean enabled)
    {
        this.delegate.setEnabled(enabled);
    }

    /**
     * For example, if the delegate returns null twice and then a key K, the delegate is called
     * three times and later calls return K without reaching it.
     */
    public ErrorKey getDetails() {
        if (this.cachedDetails == null)
        {
            cachedDetails = this.delegate.getDetails();
        }
        return this.cachedDetails;
    }

    public String getName()
    {
        if(this.cachedName == null)
        {
            this.cachedName = this.delegate.getName();
        }
        return this.cachedName;
    }

    public String getMessage()
    {
        if (this.cachedMessage == null)
        {
            this.cachedMessage = this.delegate.getMessage();
        }
        return this.cachedMessage;
    }
    
    public String getSummary() {
        if (this.cachedSummary == null)
        {
            this.cachedSummary = this.delegate.getSummary();
        }
        return this.cachedSummary;
    }

    public void setVisible(boolean visible)
    {
        this.delegate.setVisible(visible);
    }

    public boolean isSuspended()
    {
        return this.delegate.isSuspended();
    }

    public String getCategory()
    {
        return this.delegate.getCategory();
    }

    public String getSource()
    {
        return this.delegate.getSource();
    }

    public String getOwner()
    {
        return this.delegate.getOwner();
    }

    public String getTarget()
    {
        return this.delegate.getTarget();
    }

    public int getCount()
    {
        return this.delegate.getCount();
    }

    public void setLevel(int level)
    {
        this.delegate.setLevel(level);
    }

    public int getPriority()
    {
        return this.delegate.getPriority();
    }

    /**
     * The ErrorInfo accessors map onto the SampleTask ones: error type to type, title to name,
     * display name to summary, key to details, and detail to message. Because they go through the
     * caching getters, they read and fill the same caches.
     */
    public ErrorType getErrorType()
    {
        return getType();
    }

    public String getTitle()
    {
        return getName();
    }

    public String getDisplayName()
    {
        return getSummary();
    }

    public ErrorKey getKey()
    {
        return getDetails();
    }

    public String getDetail()
    {
        return getMessage();
    }

    /**
     * The delegate is used directly if it is an ErrorInfo; otherwise the entry of a
     * LoggedErrorWrapper is used. For any other delegate, or when the wrapper has no entry, the
     * result is false.
     */
    public boolean getReported()
    {
        ErrorInfo wrapped = this.delegate instanceof ErrorInfo ? (ErrorInfo) this.delegate
                : this.delegate instanceof LoggedErrorWrapper ? ((LoggedErrorWrapper) this.delegate).getEntry() : null;
        return wrapped != null && wrapped.getReported();
    }

    public long getId()
    {
        return this.id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getErrorId()
    {
        return this.errorId;
    }

    public void setErrorId(long errorId)
    {
        this.errorId = errorId;
    }

    public void setHttpStatus(int status)
    {
        this.httpStatus = status;
    }

    public void setErrorFlag(boolean error)
    {
        this.errorFlag = error;
    }

    /**
     * Hashing follows the wrapped object, so a wrapper and its delegate produce the same hash
     * code.
     */
    public int hashCode()
    {
        return this.delegate.hashCode();
    }

    public boolean equals(Object obj)
    {
        return this.delegate.equals(obj);
    }

    /**
     * Reads delegate.getName() directly rather than getName(), so printing neither fills nor uses
     * the name cache.
     */
    public String toString()
    {
        StringBuilder sbuf = new StringBuilder();
        // The labels are used out of array order: index 4 opens the text, then 3 before the class
        // name, 1 before the timestamp, 2 before the name and 0 before the active state.
        sbuf.append(toStringLabels[4]);
        sbuf.append(toStringLabels[3]).append(ClassInfoUtil.getClassName(this.delegate.getClass()));
        sbuf.append(toStringLabels[1]).append(getTimestamp());
        sbuf.append(toStringLabels[2]).append(this.delegate.getName());
        sbuf.append(toStringLabels[0]).append(isActive());
        sbuf.append('}');
        return sbuf.toString();
    }

  /**
   * Built once when the class loads, through decodeXorChars.
   */
  private static final String[] toStringLabels = {decodeXorChars("".toCharArray()), decodeXorChars("".toCharArray()), decodeXorChars("".toCharArray()), decodeXorChars("".toCharArray()), decodeXorChars("".toCharArray())};

  // Decodes the obfuscated string constants.
  private static String decodeXorChars(char[] array) {
    int len = array.length;
    // Each char is XOR-ed in place with one of five fixed values, chosen by its position modulo 5,
    // so the pattern repeats every five chars.
    for (int i = 0; i < len; i++) {
      char c = array[i];
      switch (i % 5) {
      case 0:
        array[i] = (char)(c ^ 0x49);
        break;
      case 1:
        array[i] = (char)(c ^ 0x54);
        break;
      case 2:
        array[i] = (char)(c ^ 0x61);
        break;
      case 3:
        array[i] = (char)(c ^ 0x17);
        break;
      default:
        array[i] = (char)(c ^ 0x44);
      }
    }
    // Interning makes equal results share one String instance.
    return new String(array).intern();
  }
}
