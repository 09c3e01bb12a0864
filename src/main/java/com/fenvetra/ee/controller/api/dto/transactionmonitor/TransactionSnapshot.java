/*
 * Carries one recorded transaction: its ids, timing, call chain, error state, name/value
 * properties, exit calls and a TransactionSnapshotData payload. validate checks the numeric fields
 * and throws IllegalArgumentException on the first bad one. That exception's text is a MESSAGES
 * entry followed by this object's toString, which joins the main fields with MESSAGES labels and
 * then lists each exit call. Properties can be flattened into one string and rebuilt from one
 * through the two string methods.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.string.StringSplitter;

import java.util.ArrayList;
import java.util.List;

public class TransactionSnapshot extends APersistentObject implements SingularitySerializable {


	private static final long serialVersionUID = 1L;

	private String snapshotGuid;
	private String sessionGuid;
	private long applicationNodeId;
	private long applicationComponentId;
	private long businessTransactionId;
	private long startTime;
	private int timeTakenInMilliSecs;
	private boolean firstInChain;
	private String  callChain;
	private boolean errorOccured;
	private String  errorDetail;
	private NameValuePair[] transactionProperties;
	private String  snapshotExitSequence;
	private SnapshotExitCall[] snapshotExitCalls;
	private boolean delayedSnapshot;
	private int offsetFromStart;
	
	private String reason;
	private String policy;
	
	private  int localID;
	
	private boolean exitCallsDataTruncated;
	private String  exitCallsDataTruncationMessage;
	
	private TransactionSnapshotData data;

	/**
	 * Built once at class load. validate uses indexes 9 to 12 and toString uses 0 to 8, so all
	 * thirteen entries are referenced and reordering them changes both outputs.
	 */
	private static final String[] MESSAGES = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	// Texts are stored XOR-masked with a five-character key
	private static String decode(String masked)
	{
		// toCharArray gives a fresh array, so the argument string is left as it was.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key repeats every five characters, chosen by position modulo 5; for example,
			// index 7 gives 7 % 5 = 2 and so takes the case-2 key.
			switch (i % 5)
			{
				case 0:
					key = 102;
					break;
				case 1:
					key = 11;
					break;
				case 2:
					key = 34;
					break;
				case 3:
					key = 57;
					break;
				default:
					key = 24;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Returns true or throws and never returns false. Checks run in the order time taken, offset,
	 * then each exit call, so only the first failure is reported.
	 */
	public boolean validate()
	{
		if (timeTakenInMilliSecs < 0)
		{
			// Appending this calls toString, so the message also carries the ids, the payload
			// summary and every exit call.
			throw new IllegalArgumentException(MESSAGES[9]+this);
		}
		
		if(offsetFromStart <0) {
			throw new IllegalArgumentException(MESSAGES[11]+this);
		}
		
		// A null array skips the per-call checks, but each element must be non-null or the getter
		// call throws NullPointerException.
		if (snapshotExitCalls != null)
		{
			for (SnapshotExitCall call : snapshotExitCalls)
			{
				// Within one exit call, a negative time is reported before a negative error count.
				if (call.getTimeTakenInMillis() < 0)
				{
					throw new IllegalArgumentException(MESSAGES[12]+this);	
				}
				if (call.getErrorCount() < 0)
				{
					throw new IllegalArgumentException(MESSAGES[10]+this);	
				}
			}
		}
		return true;
	}
	@Override
	public String toString()
	{
		// 100 is only the starting capacity, and the builder grows as needed.
		StringBuilder builder = new StringBuilder(100);
		// Labels and values alternate in a fixed order: id, guid, business transaction, component,
		// node, time, call chain, exit sequence, then data. A null field appears as the text
		// "null".
		builder.append(MESSAGES[2])
			.append(getId()).append(MESSAGES[8])
			.append(snapshotGuid).append(MESSAGES[6])
			.append(businessTransactionId).append(MESSAGES[7])
			.append(applicationComponentId).append(MESSAGES[4])
			.append(applicationNodeId).append(MESSAGES[1])
			.append(timeTakenInMilliSecs).append(MESSAGES[5])
			.append(callChain).append(MESSAGES[3])
			.append(snapshotExitSequence).append(MESSAGES[0])
			.append(data);
			// Each exit call goes on its own line through its own toString. With no exit calls,
			// nothing follows the data part.
			if (snapshotExitCalls != null)
			{
				for (SnapshotExitCall call: snapshotExitCalls)
				{
					builder.append("\n").append(call);
				}
			}
			return builder.toString();
	}
	/**
	 * @return the reason
	 */
	public String getReason() {
		return reason;
	}
	/**
	 * @return the exitCallsDataTruncated
	 */
	public boolean isExitCallsDataTruncated() {
		return exitCallsDataTruncated;
	}
	/**
	 * @param exitCallsDataTruncated the exitCallsDataTruncated to set
	 */
	public void setExitCallsDataTruncated(boolean exitCallsDataTruncated) {
		this.exitCallsDataTruncated = exitCallsDataTruncated;
	}
	/**
	 * @return the exitCallsDataTruncationMessage
	 */
	public String getExitCallsDataTruncationMessage() {
		return exitCallsDataTruncationMessage;
	}
	/**
	 * @param exitCallsDataTruncationMessage the exitCallsDataTruncationMessage to set
	 */
	public void setExitCallsDataTruncationMessage(
			String exitCallsDataTruncationMessage) {
		this.exitCallsDataTruncationMessage = exitCallsDataTruncationMessage;
	}
	/**
	 * @param reason the reason to set
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}
	public boolean isFirstInChain()
	{
		return firstInChain;
	}

	public void setFirstInChain(boolean firstInChain)
	{
		this.firstInChain = firstInChain;
	}

	public String getSnapshotGuid()
	{
		return snapshotGuid;
	}

	public void setSnapshotGuid(String snapshotGuid)
	{
		this.snapshotGuid = snapshotGuid;
	}

	public String getSessionGuid()
	{
		return sessionGuid;
	}

	public void setSessionGuid(String sessionGuid)
	{
		this.sessionGuid = sessionGuid;
	}

	public long getApplicationNodeId()
	{
		return applicationNodeId;
	}

	/**
	 * The value passed as tierNodeId is stored as applicationNodeId.
	 */
	public void setApplicationNodeId(long tierNodeId)
	{
		this.applicationNodeId = tierNodeId;
	}

	public long getBusinessTransactionId()
	{
		return businessTransactionId;
	}

	public void setBusinessTransactionId(long businessTransactionId)
	{
		this.businessTransactionId = businessTransactionId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public int getTimeTakenInMilliSecs()
	{
		return timeTakenInMilliSecs;
	}

	/**
	 * No range check is done here, and a negative value is only rejected later by validate.
	 */
	public void setTimeTakenInMilliSecs(int timeTakenInMilliSecs)
	{
		this.timeTakenInMilliSecs = timeTakenInMilliSecs;
	}

	public TransactionSnapshotData getData()
	{
		return data;
	}

	public void setData(TransactionSnapshotData data)
	{
		this.data = data;
	}

	public String getCallChain()
	{
		return callChain;
	}

	public void setCallChain(String callChain)
	{
		this.callChain = callChain;
	}

	public String getSnapshotExitSequence()
	{
		return snapshotExitSequence;
	}

	public void setSnapshotExitSequence(String snapshotExitSequence)
	{
		this.snapshotExitSequence = snapshotExitSequence;
	}

	public boolean isErrorOccured()
	{
		return errorOccured;
	}

	public void setErrorOccured(boolean errorOccured)
	{
		this.errorOccured = errorOccured;
	}

	public String getErrorDetail()
	{
		return errorDetail;
	}

	public void setErrorDetail(String errorDetail)
	{
		this.errorDetail = errorDetail;
	}

	public SnapshotExitCall[] getSnapshotExitCalls()
	{
		return this.snapshotExitCalls;
	}

	public void setSnapshotExitCalls(SnapshotExitCall[] snapshotExitCalls)
	{
		this.snapshotExitCalls = snapshotExitCalls;
	}

	public long getApplicationComponentId()
	{
		return this.applicationComponentId;
	}

	public void setApplicationComponentId(long businessTransactionComponentId)
	{
		this.applicationComponentId = businessTransactionComponentId;
	}

	/**
	 * Returns an empty string when there are no properties. Otherwise it joins the pairs in array
	 * order.
	 */
	public String getTransactionPropertiesAsString()
	{
		String rv = "";
		if (getTransactionProperties() != null)
		{
			for (NameValuePair nvp : getTransactionProperties())
			{
				String name = nvp.getName();
				String value =  nvp.getValue();
				// Each pair adds its name, a literal, its value and a trailing literal. A null
				// name or value is appended as "null".
				rv = rv + name +"" + value+"";

			}
		}

		return rv;
	}

	public void setTransactionPropertiesFromString(String transactionPropertiesString)
	{
		// Null or whitespace-only input gives an empty array, not null, so callers of
		// getTransactionProperties see a non-null result after this path.
		if ((transactionPropertiesString == null)||(transactionPropertiesString.trim().length()==0))
		{
			this.setTransactionProperties(new NameValuePair[0]);
		}
		else
		{
			List<NameValuePair> psarr = new ArrayList<NameValuePair>();
			// The whole string is first split into entries, and then each entry is split again
			// into name and value.
			String[] vpArray = StringSplitter.split(transactionPropertiesString, "");
			for (String vpString : vpArray)
			{
				String[] eachString = StringSplitter.split(vpString, "");
				NameValuePair p = new NameValuePair();
				p.setName(eachString[0]);
				// An entry with one piece gets an empty value. Pieces after the second are
				// ignored, so an entry that splits into three pieces keeps only the first two.
				if (eachString.length==1)
				{
					p.setValue("");
				}
				else
				{
					p.setValue(eachString[1]);
				}
				psarr.add(p);
			}
			// The target array is pre-sized to the number of parsed entries.
			this.setTransactionProperties(CollectionUtil.toArray(psarr, new NameValuePair[psarr.size()]));
		}

	}

	public NameValuePair[] getTransactionProperties()
	{
		return transactionProperties;
	}

	public void setTransactionProperties(
			NameValuePair[] transactionProperties)
	{
		this.transactionProperties = transactionProperties;
	}

	public int getLocalID() {
		return localID;
	}

	public void setLocalID(int localID) {
		this.localID = localID;
	}

	public String getPolicy() {
		return policy;
		
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}
	public boolean isDelayedSnapshot() {
		return delayedSnapshot;
	}
	public void setDelayedSnapshot(boolean delayedSnapshot) {
		this.delayedSnapshot = delayedSnapshot;
	}
	
	public int getOffsetFromStart() {
		return offsetFromStart;
	}
	/**
	 * Like the time taken, a negative offset is accepted here and only rejected by validate.
	 */
	public void setOffsetFromStart(int offsetFromStart) {
		this.offsetFromStart = offsetFromStart;
	}
	
	

}
