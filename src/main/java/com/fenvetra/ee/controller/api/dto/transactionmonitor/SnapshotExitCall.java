package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExitPointCall;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.collections.ArrayFiller;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.string.StringSplitter;

import java.util.ArrayList;
import java.util.List;

@ProtoFile("TransactionMonitor.proto")
public class SnapshotExitCall implements SingularitySerializable {
	@NotSerialized
	public static final SnapshotExitCall[] EMPTY = {};
    @NotSerialized
    public static final String ASYNC_EXITCALL_PROPERTY_NAME = decode("");
    @NotSerialized
    public static final String ASYNC_EXITCALL_PROPERTY_VALUE_YES = decode("");
    @NotSerialized
    public static final String ASYNC_CONTINUATION_PROPERTY_NAME = decode("");
	@NotSerialized
	public static final String SESSION_ID = decode("");
	@NotSerialized
	public static final String DB2_SSID = decode("");
	@NotSerialized
	public static final String QUERY_TYPE = decode("");
	@NotSerialized
	public static final String QUERY_STMT_TYPE = decode("");
	@NotSerialized
	public static final String QUERY_DELIMITER = "";
	
	@NotSerialized
	public static final String QUERY_STMT_TYPE_PREPARED = decode("");
	@NotSerialized
	public static final String QUERY_STMT_TYPE_STRING = decode("");
	
	@NotSerialized
	public static final String NUM_SOCKET_READS = decode("");
	@NotSerialized
	public static final String NUM_SOCKET_BYTES_READS = decode("");
	@NotSerialized
	public static final String SOCKET_READ_TIME = decode("");
	@NotSerialized
	public static final String NUM_SOCKET_WRITES = decode("");
	@NotSerialized
	public static final String NUM_SOCKET_BYTES_WRITTEN = decode("");
	@NotSerialized
	public static final String SOCKET_WRITE_TIME = decode("");

	@NotSerialized
	public static final char QUERY_DELIMITER_CHAR = '|';
	@NotSerialized
    private static final long serialVersionUID = 1L;

    /**
     * Pieces of text joined by {@link #toString()}.
     */
    private static final String[] TO_STRING_PARTS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    @FieldNumber(2)
    @Deprecated
    private TransactionExitPointType type;
    
    @FieldNumber(3)
    private long customExitPointId;

    @FieldNumber(4)
    private String detailString;

    @FieldNumber(5)
    private NameValuePair[] properties;

    @FieldNumber(6)
    private String toComponentId;

    @FieldNumber(7)
    private int timeTakenInMillis;

    /**
     * This is the number of transaction that called this exitpoint.
     */
    @FieldNumber(8)
    private int count;
    
    @FieldNumber(9)
    private int errorCount;
    
    @FieldNumber(10)
    private String errorDetails;

    /**
     * references a snapshot of the parent
     */
    @FieldNumber(11)
    private String snapshotSequenceCounter;
    
    @FieldNumber(12)
    private String callingMethod;

    @FieldNumber(13)
    private String exitPointName;

    @FieldNumber(14)
    private long timestamp;
    
    @NotSerialized
    private boolean customActivity;

    @NotSerialized
    private transient boolean cloned;
    
    /**
     * Poorly named. In case of result set, this is the count of the number of rows returned.
     */
    @NotSerialized
    private transient int resultSetRows = 0;
    
    /**
     * Sum of all the times spent in iterating through result sets.
     */
    @NotSerialized
    private transient long iterationTime = 0;
    
    @NotSerialized
    private transient long base = 0;
    
    /**
     * To check whether the query generated from a prepared statement is substituted with bind variable. 
     */
    @NotSerialized
    private transient boolean prepStmtValuesSubstituted = false;

    @NotSerialized
    private short[] hotspotIndices = null;
    
    /**
     * Time taken for the calls corresponding to hotspotIndices. Should be of the same length as hotspotIndices.
     */
    @NotSerialized
    private int[] hotspotIndicesTimeTaken = null;
    
    /**
     * Error details for the calls corresponding to hotspotIndices. Should be of the same length as hotspotIndices.
     */
    @NotSerialized
    private String[] hotspotIndicesErrorDetails = null;
    
    @NotSerialized
    private transient short nextHotspotIndex = 0;

    /**
     * Largest time taken seen so far; updated when a new max is found.
     */
    @NotSerialized
    private transient int maxTimeTakenInMs = TimeBounds.maxValue();
    
    /**
     * Smallest time taken seen so far; updated when a new min is found.
     */
    @NotSerialized
    private transient int minTimeTakenInMs = TimeBounds.minValue();

    /**
     * To store the bind variables of the calls.
     */
    @NotSerialized
    private transient List<Object[]> listOfBindVariables;
    
    /**
     * Count of the bind variables that were dropped.
     */
    @NotSerialized
    private transient int queryDroppedCount;
    
    /**
     * Checks if a prepared statement batch
     */
    @NotSerialized
    private transient boolean preparedStmtBatch = false;
    
    /**
     * Add batch count for this prepared statement
     */
    @NotSerialized
    private transient int addBatchCountForPS =0;
    
    /**
     * Flag showing whether or not this call has been added to a callgraph
     */
    @NotSerialized
    private transient volatile boolean addedToCG = false;
    
    /**
     *  This is the time taken in Nanos
     */
	@NotSerialized
	private int timeTakenInNanos = -1;
	
	@NotSerialized
	private transient CallElement callElement;
	
	@NotSerialized
	private transient boolean valid = true;
	
	@NotSerialized
    private transient List<SnapshotExitCall> nestedAsyncCalls = null;

    /**
     * Reverses the XOR encoding of the string constants and interns the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public SnapshotExitCall(SnapshotExitCall snapshotExitCall){
    this.type = snapshotExitCall.type;
    this.detailString = snapshotExitCall.detailString;
    this.properties = snapshotExitCall.properties;
    this.toComponentId = snapshotExitCall.toComponentId;
    this.timeTakenInMillis = snapshotExitCall.timeTakenInMillis;
    this.count = snapshotExitCall.count;
    this.errorCount = snapshotExitCall.errorCount;
    this.errorDetails = snapshotExitCall.errorDetails;
    this.snapshotSequenceCounter = snapshotExitCall.snapshotSequenceCounter;
    this.callingMethod = snapshotExitCall.callingMethod;
    this.cloned = snapshotExitCall.cloned;
    this.resultSetRows = snapshotExitCall.resultSetRows;
    this.iterationTime = snapshotExitCall.iterationTime;
    this.addBatchCountForPS = snapshotExitCall.addBatchCountForPS;
    this.hotspotIndices = snapshotExitCall.hotspotIndices;
    this.nextHotspotIndex = snapshotExitCall.nextHotspotIndex;
    this.customActivity = snapshotExitCall.customActivity;
    this.customExitPointId = snapshotExitCall.customExitPointId;
    this.exitPointName = snapshotExitCall.exitPointName;
    
    this.hotspotIndices = snapshotExitCall.hotspotIndices!=null?new short[snapshotExitCall.hotspotIndices.length]:null;
    if(hotspotIndices != null){
    	System.arraycopy(snapshotExitCall.hotspotIndices, 0, hotspotIndices, 0, hotspotIndices.length);
    }
    this.hotspotIndicesErrorDetails = snapshotExitCall.hotspotIndicesErrorDetails!=null?new String[snapshotExitCall.hotspotIndicesErrorDetails.length]:null;
    if(hotspotIndicesErrorDetails != null){
    	System.arraycopy(snapshotExitCall.hotspotIndicesErrorDetails, 0, hotspotIndicesErrorDetails, 0, hotspotIndicesErrorDetails.length);
    }
    this.hotspotIndicesTimeTaken = snapshotExitCall.hotspotIndicesTimeTaken!=null?new int[snapshotExitCall.hotspotIndicesTimeTaken.length]:null;
    if(hotspotIndicesTimeTaken != null){
    	System.arraycopy(snapshotExitCall.hotspotIndicesTimeTaken, 0, hotspotIndicesTimeTaken, 0, hotspotIndicesTimeTaken.length);
    }
}
    public boolean isValid() {
		return valid;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	public CallElement getCallElement() {
		return callElement;
	}
	public void setCallElement(CallElement callElement) {
		this.callElement = callElement;
	}
	public List<SnapshotExitCall> getNestedAsyncCalls() {
		return nestedAsyncCalls;
	}
	public void setNestedAsyncCalls(List<SnapshotExitCall> nestedAsyncCalls) {
		this.nestedAsyncCalls = nestedAsyncCalls;
	}
	public boolean hasNestedAsyncCalls(){
		return (null != (nestedAsyncCalls)) && (nestedAsyncCalls.size() > 0);
	}
	public int getTimeTakenInNanos() {
		return timeTakenInNanos;
	}

	public void setTimeTakenInNanos(int timeTakenInNanos) {
		this.timeTakenInNanos = timeTakenInNanos;
	}

	/**
     * Returns true if this is a custom activity
     */
	public boolean isCustomActivity()
	{
		return customActivity;
	}

	/**
	 * sets the flag
	 */
	public void setCustomActivity(boolean customActivity)
	{
		this.customActivity = customActivity;
	}
	
	/**
	 * @return addedToCG
	 */
	public boolean hasBeenAddedToCG() {
		return addedToCG;
	}

	public void setAddedToCG(boolean addedToCG) {
		this.addedToCG = addedToCG;
	}

	/**
	 * @return preparedStmtBatch
	 */
	public boolean isPreparedStmtBatch() {
		return preparedStmtBatch;
	}

	public void setPreparedStmtBatch(boolean preparedStmtBatch) {
		this.preparedStmtBatch = preparedStmtBatch;
	}

	/**
     * Returns a list of the bind variables used for the call node
     */
	public List<Object[]> getListOfBindVariables() {
		return listOfBindVariables;
	}
	
	/**
     * Sets a list of bind variables to the call node
     */
	public void setListOfBindVariables(List<Object[]> bindVariables) {
		this.listOfBindVariables = bindVariables;
	}

	/**
     * Adds a set of bind variables to the call node
     */
	public void addBindVariables(Object[] bindVaribles) {
		if(null == listOfBindVariables) {
			listOfBindVariables = new ArrayList<Object[]>();
		}
		((ArrayList<Object[]>) listOfBindVariables).add(bindVaribles);
	}
	
	/**
     * Adds list of bind variables to the call node
     */
	public void addBindVariables(List<Object[]> listOfBindVariables) {
		if(null == this.listOfBindVariables) {
			this.listOfBindVariables = new ArrayList<Object[]>();
		}
		((ArrayList<Object[]>) this.listOfBindVariables).addAll(listOfBindVariables);
	}
	
	/**
     * Returns if the call node has bind variables or not
     */
	public boolean hasBindVariables() {
    	return (null != listOfBindVariables) 
            && (listOfBindVariables.size() > 0);
    }

	/**
	 * @return count of queries that were dropped and the values aren't included in the data sent.
	 */
	public int getQueryDroppedCount() {
		return queryDroppedCount;
	}

	public void setQueryDroppedCount(int queryDroppedCount) {
		this.queryDroppedCount = queryDroppedCount;
	}
    
    public String getPropertiesAsString(){
    	String propsStr = "";
    	if(getProperties()!=null){
    		for(NameValuePair p: getProperties()){
    			propsStr = propsStr + p.getName() + QUERY_DELIMITER + p.getValue() + QUERY_DELIMITER;
    		}
    	}
    	return propsStr;
    }
    
    public void setPropertiesFromString(String propsStr){
    	if(propsStr == null || propsStr.trim().length()==0){
    		properties = new NameValuePair[0];
    	}else{
    		List<NameValuePair> props = new ArrayList<NameValuePair>();
    		String[] nvStrs = StringSplitter.split(propsStr, QUERY_DELIMITER);
    		for(String nvStr: nvStrs){
    			String[] nv = StringSplitter.split(nvStr, QUERY_DELIMITER);
    			NameValuePair pair = new NameValuePair();
    			pair.setName(nv[0]);
    			if(nv.length == 1){
    				pair.setValue("" + "");
    			}else{
        			pair.setValue(nv[1]);
    			}
    			props.add(pair);
    		}
    		properties = CollectionUtil.toArray(props, new NameValuePair[props.size()]);
    	}
    }
    
    public SnapshotExitCall(TransactionExitPointType type, String toComponentId, int timeTakenInMillis, int count,
                                         int errorCount) {
        this.type = type;
        detailString = "" + "";
        properties = new NameValuePair[0];
        this.toComponentId = toComponentId;
        this.timeTakenInMillis = timeTakenInMillis;
        errorDetails = "" + "";
        this.count = count;
        this.errorCount = errorCount;
    }

    public SnapshotExitCall(long customExitPointId, String toComponentId, int timeTakenInMillis, int count,
                                         int errorCount) {
        this.customExitPointId = customExitPointId;
        detailString = "" + "";
        properties = new NameValuePair[0];
        this.toComponentId = toComponentId;
        this.timeTakenInMillis = timeTakenInMillis;
        errorDetails = "" + "";
        this.count = count;
        this.errorCount = errorCount;
    }

    public SnapshotExitCall() {
        count = 1;
        customExitPointId = -1;
    }

    public TransactionExitPointType getType() {
        return type;
    }

    public void setType(TransactionExitPointType type) {
        this.type = type;
    }

    public String getDetailString() {
        return detailString;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public String getToComponentId() {
        return toComponentId;
    }

    public void setToComponentId(String toComponentId) {
        this.toComponentId = toComponentId;
    }

    public int getTimeTakenInMillis() {
        return timeTakenInMillis;
    }

    public void setTimeTakenInMillis(int timeTakenInMillis) {
        this.timeTakenInMillis = timeTakenInMillis;
        updateMaxTimeTakenInMs(timeTakenInMillis);
        updateMinTimeTakenInMs(timeTakenInMillis);
    }

    public void addTimeTaken(int timeTakenInMillis) {
        this.timeTakenInMillis += timeTakenInMillis;
        updateMaxTimeTakenInMs(timeTakenInMillis);
        updateMinTimeTakenInMs(timeTakenInMillis);
    }
    
    public void updateMaxTimeTakenInMs(int currentTimeMillis) {
    	if(currentTimeMillis > maxTimeTakenInMs) {
    		maxTimeTakenInMs = currentTimeMillis;
    	}
    }

    public void updateMinTimeTakenInMs(int currentTimeMillis) {
    	if(currentTimeMillis < minTimeTakenInMs) {
    		minTimeTakenInMs = currentTimeMillis;
    	}
    }
    
    public int getMaxTimeTakenInMs() {
    	return maxTimeTakenInMs;
    }
    
    public int getMinTimeTakenInMs() {
    	return minTimeTakenInMs;
    }
    
    public String getSnapshotSequenceCounter() {
        return snapshotSequenceCounter;
    }

    public void setSnapshotSequenceCounter(String snapshotSequenceCounter) {
        this.snapshotSequenceCounter = snapshotSequenceCounter;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public String getCallingMethod() {
		return callingMethod;
	}

	public void setCallingMethod(String callingMethod) {
		this.callingMethod = callingMethod;
	}

	public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void incrementCount(int newCount) {
        this.count += newCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void incrementErrorCount(int newErrorCount) {
        this.errorCount += newErrorCount;
    }

    public boolean isCloned() {
		return cloned;
	}

	public void setCloned(boolean cloned) {
		this.cloned = cloned;
	}

	public long getCustomExitPointId() {
        return customExitPointId;
    }

    public void setCustomExitPointId(long customExitPointId) {
        this.customExitPointId = customExitPointId;
    }

    /**
     * @return the Strongly-typed exit point call
     */
    public ExitPointCall getExitPointCall() {
        if((this.exitPointName!=null) && (this.exitPointName.trim().length()!=0)){
        	return new ExitPointCall(this.exitPointName); 
        }else{
            TransactionExitPointType type = getType();
            if (type != null)
            {
                return new ExitPointCall(EnumUtils.enumNameCopy(type, type));
            } else {
                return new ExitPointCall(customExitPointId);
            }
        }
    }
    
    /**
     * Checks to see if the exit point contains a specific property 
     * 
     * @param name The name of the property.
     * @param value The value of the property.
     * @return Returns true if that name/value property pair is defined on this exit point.  False if otherwise.
     */
    public boolean containsProperty(String name, String value) {
    	if(this.properties != null && this.properties.length > 0) {
    		for(NameValuePair nvp : this.properties) {
    			if(nvp.getName() == null || nvp.getValue() == null) {
    				continue;
    			}
    			if(nvp.getName().equals(name) && nvp.getValue().equals(value)) {
    				//Property found and value matches!
    				return true;
    			}
    		}
    	}
    	//no such property found
    	return false;
    }

    @Override
    public String toString() {
        return TO_STRING_PARTS[6] + this.getExitPointCall() + TO_STRING_PARTS[3] + timeTakenInMillis
                + TO_STRING_PARTS[0] + count + TO_STRING_PARTS[2] + errorCount + TO_STRING_PARTS[4]
                + toComponentId + TO_STRING_PARTS[1] + snapshotSequenceCounter + TO_STRING_PARTS[5]
                + detailString;
    }

    public String getExitPointName() {
        return exitPointName;
    }

    public void setExitPointName(String exitPointName) {
        this.exitPointName = exitPointName;
    }

    public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

    /**
     * 
     * @param rowsCount number of rows to add to the result set rows count.
     */
    public void addResultSetRowsCount(int rowsCount){
    	this.resultSetRows = this.resultSetRows + rowsCount;
    }

    /**
     * Increments result set row count by 1.
     */
    public void incrementResultSetRowCount(){
    	this.resultSetRows = this.resultSetRows + 1;
    }
    
    public void addResultSetIterationTime(long time){
    	this.iterationTime = this.iterationTime + time;
    }

    public void setBase(long base) {
		this.base = base;
	}
	public long getBase() {
		return base;
	}
	/**
     * @see #resultSetRows
     */
    public int getResultSetRows(){
    	return this.resultSetRows;
    }
    
    /**
     * @see #iterationTime
     */
    public long getIterationTime(){
    	return this.iterationTime;
    }
    
    /**
     * Returns the hotspot indices.
     * Use #getNextHotspotIndex (or nextHotspotIndex) when traversing through this array.
     */
    public short[] getHotspotIndices(){
    	return this.hotspotIndices;
    }
    
    /**
     * If not null, it should be same length as the hotspotIndices array.
     */
    public int[] getHotspotIndicesTimeTaken(){
    	return this.hotspotIndicesTimeTaken;
    }
    public void setHotspotIndicesTimeTaken(int[] hotspotIndicesTimeTaken){
    	 this.hotspotIndicesTimeTaken = hotspotIndicesTimeTaken;
    }
    /**
     * If not null, it should be same length as the hotspotIndices array.
     */
    public String[] getHotspotIndicesErrorDetails(){
    	return this.hotspotIndicesErrorDetails;
    }
    public void setHotspotIndicesErrorDetails(String[] hotspotIndicesErrorDetails){
    	this.hotspotIndicesErrorDetails = hotspotIndicesErrorDetails;
    }
    public void setHotspotIndices(short[] hotspotIndices){
    	this.hotspotIndices = hotspotIndices;
    }
    /**
     * Returns the next hotspot index. 
     * Use this index to add/read to/from the hotspotIndices array. 
     */
    public short getNextHotspotIndex(){
    	return this.nextHotspotIndex;
    }
    
    public void setNextHotspotIndex(short nextIndex){
    	this.nextHotspotIndex = nextIndex;
    }    
    
    /**
	 * @return addBatchCountForPS
	 */
	public int getAddBatchCountForPS() {
		return addBatchCountForPS;
	}

	public void setAddBatchCountForPS(int addBatchCount) {
		this.addBatchCountForPS = addBatchCount;
	}
	
	
    /**
     * Add an item to the hotspot index array. 
     */
    public void addHotspotIndex(short index, int timeTaken, String errorDetails){
    	//lazy initialize
    	if(hotspotIndices == null){
	        hotspotIndices = new short[5];
	        java.util.Arrays.fill(hotspotIndices, (short)-1);
	        
	        hotspotIndicesTimeTaken = new int[5];
	        java.util.Arrays.fill(hotspotIndicesTimeTaken, -1);		//-1 as default time taken
	        
	        hotspotIndicesErrorDetails = new String[5];
        }
    	else if(nextHotspotIndex == hotspotIndices.length){
    		//grow the arrays if we are running out of place. 
        	short[] newHotspotIndices = new short[nextHotspotIndex + 5];
        	System.arraycopy(hotspotIndices, 0, newHotspotIndices, 0, nextHotspotIndex);
        	ArrayFiller.fill(newHotspotIndices, nextHotspotIndex + 1, newHotspotIndices.length, (short)-1);
        	hotspotIndices = newHotspotIndices;
        	
        	int[] newHotspotIndicesTimeTaken = new int[nextHotspotIndex + 5];
        	System.arraycopy(hotspotIndicesTimeTaken, 0, newHotspotIndicesTimeTaken, 0, nextHotspotIndex);
        	ArrayFiller.fill(newHotspotIndicesTimeTaken, nextHotspotIndex + 1, newHotspotIndicesTimeTaken.length, -1);
        	hotspotIndicesTimeTaken = newHotspotIndicesTimeTaken;
        	
        	String[] newHotspotIndicesErrorDetails = new String[nextHotspotIndex + 5];
        	System.arraycopy(hotspotIndicesErrorDetails, 0, newHotspotIndicesErrorDetails, 0, nextHotspotIndex);
        	ArrayFiller.fill(newHotspotIndicesErrorDetails, nextHotspotIndex + 1, newHotspotIndicesErrorDetails.length, null);
        	hotspotIndicesErrorDetails = newHotspotIndicesErrorDetails;
        }
    	hotspotIndices[nextHotspotIndex] = index;
    	hotspotIndicesTimeTaken[nextHotspotIndex] = timeTaken;
    	hotspotIndicesErrorDetails[nextHotspotIndex] = errorDetails;
    	nextHotspotIndex++;
    }
    
    /**
     * to check whether the query generated from a prepared statement is 
     * substituted with bind variable.
     */
    public boolean isPrepStmtValuesSubstituted() {
		return prepStmtValuesSubstituted;
	}

	public void setPrepStmtValuesSubstituted(boolean isPrepStmtValuesSubstituted) {
		this.prepStmtValuesSubstituted = isPrepStmtValuesSubstituted;
	}
}
