/*
 * Gathers snapshot data for a transaction context. addExitCall and process push exit calls and
 * key/value data into the context's Candidate, while the static methods assemble the list of
 * snapshot elements handed to a SnapshotData. buildSnapshotList puts a request element first, then
 * a summary element, then an optional service metadata element and the context's attachments.
 * populateSnapshot caches that list on the context so it is built once and reused, and
 * populateSnapshotFromContext only supplies the monitor's current thread context. Building the
 * summary also feeds the context's data segments through the monitor's data segment processor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestSnapshotElement;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServiceMetadataSnapshotElement;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SnapshotSummaryElement;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigCacheEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ServiceEntryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.LazyServiceMetadata;
import com.fenvetra.ee.agent.util.DefaultValues;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for building the snapshot data based on the context
 * 
 */
public class SnapshotCollector {
	
	/**
	 * Computed once at class load and used as the warning message when building the element list
	 * fails.
	 */
	private static final String logTag = xorString("");
	
	/**
	 * Does nothing when the context, its snapshot or the exit call is null. The time is written
	 * onto the exit call before it is added, so the snapshot receives the call already timed.
	 */
	public void addExitCall(TransactionContext2 context, SnapshotExitCall exitCall, int timeTaken) {
		Candidate snapshot = context != null ? context.getSnapshot() : null;
		if (snapshot != null && exitCall != null) {
			exitCall.setTimeTakenInMillis(timeTaken);
			snapshot.addExitCall(exitCall);
		}
	}

	/**
	 * Copies every entry of a raw map into the snapshot as text. String.valueOf turns a null key
	 * or value into the text null rather than failing.
	 */
	public void process(TransactionContext2 context, Map dataSegment) {
		Candidate snapshot = context != null ? context.getSnapshot() : null;
		if (snapshot == null || dataSegment == null) {
			return;
		}
		for (Object item : dataSegment.entrySet()) {
			Map.Entry entry = (Map.Entry) item;
			snapshot.addData(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}
	}

	/* Builds the snapshot elements from what the context currently holds. */
	public static List<SnapshotElement> buildSnapshotList(TransactionContext2 context, ThreadContext pCurrentThreadContext, BusinessTransaction2 pBTInfo ){
		 // The list stays empty, not null, when no config cache entry exists; null is returned
		 // only when something throws.
		 List<SnapshotElement> ifList = new ArrayList<SnapshotElement>();
         try{
        	 // pick up the config in order to create the snapshot info element
             final ConfigCacheEntry configCacheEntry = TransactionMonitorService.getTransactionConfig().getCacheEntry();
             // With a config entry present, pBTInfo is dereferenced at once and
             // createSnapshotSummary dereferences the context, so a null for either ends in the
             // catch below and a null result.
             if (configCacheEntry != null)
             {
            	 //create the basic info
            	 ServiceEntryConfig serviceEntryConfig = configCacheEntry.getServiceEntryConfig(pBTInfo.getEntryPointType());

                 // Capture the http request into the snapshot
                 HttpRequestInfo httpRequestInfo = null;
                 
                 // EMPTY is used when there is no thread context, so index 0 always holds a
                 // request element.
                 RequestSnapshotElement aItem = RequestSnapshotElement.EMPTY;
                 if( pCurrentThreadContext != null ){
                	 // find out the http stuffs 
                	 httpRequestInfo = pCurrentThreadContext.getHttpRequestInfo();
                	
                	 // create the item
                	 aItem = new RequestSnapshotElement(
                			 					TransactionMonitorService.getTransactionMonitor(),
                			 					context,
                			 					serviceEntryConfig.getSnapshotConfig(),
                			 					httpRequestInfo,
                			 					pCurrentThreadContext.getRequestAttributes());
                 }
                 ifList.add(aItem);
                 
                 // add the snap shot summary stuffs
                 ifList.add( createSnapshotSummary( context, configCacheEntry ) );
                 // Metadata and attachments are added only when there is a context, and always
                 // after the request and summary elements.
                 if( context != null ){
	                 
	                 // add the service metadata
	                 TransactionContext3 myMDC = context.getServiceContext();
	            	 // Only a service context that is a LazyServiceMetadata yields a metadata
	            	 // element.
	            	 if(  myMDC != null && myMDC instanceof LazyServiceMetadata ){
	            		 ifList.add( new ServiceMetadataSnapshotElement( (LazyServiceMetadata)myMDC) );
	            	 }
	                 
	                 // add the event attachments
	                 Iterator<SnapshotElement> tmpIIterator = context.getSnapshotAttachments().iterator();
	                 // Attachments keep their iteration order and come last in the list.
	                 while( tmpIIterator.hasNext() ){
	                	 ifList.add( tmpIIterator.next() );
	                 }
                 } 
             }
         }catch( Throwable th){
        	 // Any Throwable, errors included, is logged and the partial list is dropped, so
        	 // callers see null instead.
        	 SnapshotPolicyResolver.log.warn(logTag, th );
        	 ifList = null;
         }    
		 return ifList;
	}
	
	/**
	 * Both context and brt must be non-null. The element list is built once per context and cached
	 * there. If building failed, null is cached and passed to brt, and the next call tries to
	 * build again.
	 */
	public static void populateSnapshot(TransactionContext2 context, 
										ThreadContext pCurrentThreadContext , 
										BusinessTransaction2 pBTInfo , 
										SnapshotData brt ){
		
		// get the list first
		List<SnapshotElement> ifList = context.getSnapshotElements();
		// if null then create
		if( ifList == null ){
			ifList = buildSnapshotList( context, pCurrentThreadContext, pBTInfo );
			// set it into the context again
			context.setSnapshotElements(ifList);
		}
		
		// add into the snapshot object
		brt.setElements(ifList);
		
		// add the correlation id
		final String cid = context.getCorrelationId();
		// The correlation id is set even when the element list is null.
		brt.setCorrelationId(cid);
	}
	
	/**
	 * Behaves like populateSnapshot, with the thread context taken from the transaction monitor's
	 * current thread context.
	 */
	public static void populateSnapshotFromContext(TransactionContext2 context, 
										BusinessTransaction2 pBTInfo , 
										SnapshotData brt ){
		populateSnapshot( context, TransactionMonitorService.getTransactionMonitor().getCurrentThreadContext(),  pBTInfo , brt );
	}
	
	/**
	 * This method builds the snapshot summary information
	 */
    private static SnapshotSummaryElement createSnapshotSummary( TransactionContext2 pContext, final ConfigCacheEntry pCacheEntry){
    	
    	// add the data segments if there are any in the context
        if (pContext.hasDataSegments()) {
            // Each non-null segment goes through the monitor's data segment processor with this
            // context before the summary is built, and null slots in the array are skipped.
            Map[] mapArray = pContext.getDataSegments();
            for( Map aMap :mapArray){
            	if( aMap != null ){
            		TransactionMonitorService.getTransactionMonitor().getDataSegmentProcessor().process(pContext, aMap);	
            	}
            }
        }
        
        // The summary element depends only on the defaults and the cache entry's summary config,
        // not on the context.
        return new SnapshotSummaryElement(
                    DefaultValues.getDefaults(),
                    pCacheEntry.getSummaryConfig());        
    }
    
    /**
     * An exit call is fast only when both its time and its count are below their thresholds.
     * Reaching either one exactly, for example a time equal to EXIT_CALL_TIME_THRESHOLD, makes it
     * not fast. sr must be non-null.
     */
    static boolean isFastExitCall(SnapshotExitCall sr)
    {
        if (sr.getTimeTakenInMillis() >= SnapshotService3.EXIT_CALL_TIME_THRESHOLD
                || sr.getCount() >= SnapshotService3.EXIT_CALL_COUNT_THRESHOLD)
        {
            return false;
        }
        return true;
    }	
    
    // Decodes an obfuscated string constant
    private static String xorString(String str) {
    	// XORs each character of a fresh copy of the input with a key that cycles every five
    	// positions (82, 117, 114, 51, 85), then interns the result. Unlike the registrar's
    	// helpers, there is no extra step for a one-character input.
    	char[] chars = str.toCharArray();
    	int len = chars.length;
    	char key;
    	for (int i = 0; i < len; i++) {
    		switch (i % 5) {
    		case 0:
    			key = 82;
    			break;
    		case 1:
    			key = 117;
    			break;
    		case 2:
    			key = 114;
    			break;
    		case 3:
    			key = 51;
    			break;
    		default:
    			key = 85;
    			break;
    		}
    		chars[i] ^= key;
    	}
    	return new String(chars).intern();
    }
}
