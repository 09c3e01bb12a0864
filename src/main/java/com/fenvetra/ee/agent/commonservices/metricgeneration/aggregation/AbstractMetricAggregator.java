/*
 * Routes each incoming metric value to a shared asynchronous reporter, to the subclass's own
 * storage through record, or to both, depending on a process-wide async mode. That mode is read
 * once from a property when the class loads. It falls back to never when the property is absent or
 * does not parse, and setMode can replace it later. An optional per-instance sink sees every value
 * before any routing happens. Subclasses hold the actual numbers, while shouldSample and
 * resetCount manage a small per-instance sampling budget.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.PropertyUtil;

public abstract class AbstractMetricAggregator implements MetricAggregator {

	private static final String propertyKey = decode("").intern();
	private volatile boolean paused;
	private int sampleCount = 0;
	private static final int MAX_SAMPLES = 5;
	/**
	 * Static, so one reporter is shared by every aggregator instance.
	 */
	protected static MetricAggregationListener reporter;
	private MetricRecorder sink = null;

	public AbstractMetricAggregator() {
		paused = false;
	}
	
	public abstract RawMetricValue getRawValue();
	public abstract long getValue();
	public abstract void reset();
	public abstract void record(long newValue);
	public abstract MetricAggregatorType getType();

	public void aggregate(long newValue) {
		
		if ( sink != null ) sink.record(newValue);
		// With bypass at 0 an enqueued value is not also recorded locally; any other bypass value
		// records it in both places.
		if ( asyncMode == AMetricAggregator.MetricAsync.always && reporter != null){
			reporter.enqueue(newValue, this);
			if ( bypass == 0 ) return;
		}
		record(newValue);
	}

	public void add(long value) {
		record(value);
	}
	@Override
	public boolean shouldSample() {
		// After resetCount, the first five calls return true; from the sixth call on, the result
		// is the paused flag.
		if (sampleCount < MAX_SAMPLES) {
			sampleCount++;
			return true;
		}
		return paused; 
	}
	@Override
	public void pause() {
		paused = true;
	}

	@Override
	public void resume() {
		paused = false;
		
	}
	
	public static void setReporter(MetricAggregationListener list) {
		reporter = list;
	}

	public void addSampled(long newValue, boolean isSampled) {
		
		if ( sink != null ) sink.record(newValue);
		// In sometimes mode only sampled values are enqueued; if no reporter is set, the value
		// falls through to record.
		if ( ( asyncMode == AMetricAggregator.MetricAsync.always ) ||
		     ( asyncMode == AMetricAggregator.MetricAsync.sometimes && isSampled ) ){
			if ( reporter != null ){
				reporter.enqueue(newValue, this);
				if ( bypass == 0 ) return;
			}
		}
		record(newValue);		
	}
	
	public void addBatch(long a, long b, long p, long as){
		throw new UnsupportedOperationException(unsupportedMessage);
	}
	
	private static final String unsupportedMessage = decode("").intern();
	private static AMetricAggregator.MetricAsync asyncMode;
	
	static{
		String mstring = PropertyUtil.getProperty( propertyKey );
		try{
			// A missing property makes parseAsync return null, and a parse failure is caught and
			// also set to null, so the check below handles both cases.
			asyncMode = parseAsync( mstring );
		} catch (IllegalArgumentException ex){
			asyncMode = null;
		}
		if (asyncMode == null){
			asyncMode = AMetricAggregator.MetricAsync.never;
		}
	}

	public static int bypass;
	
	// Strings are stored XOR-masked with a repeating five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 94;
					break;
				case 1:
					key = 59;
					break;
				case 2:
					key = 54;
					break;
				case 3:
					key = 46;
					break;
				default:
					key = 40;
					break;
			}
			// XOR with the same key restores the input, so applying decode twice gives back the
			// original string.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
	
	private static AMetricAggregator.MetricAsync parseAsync(String mstring) throws IllegalArgumentException {
		AMetricAggregator.MetricAsync async = null;
		if ( mstring != null){
			async = EnumUtils.parseEnum( AMetricAggregator.MetricAsync.class, mstring );
		}
		return async;
	}
	
	/**
	 * A null mode leaves the current mode unchanged; exceptions from parseEnum are not caught
	 * here.
	 */
	public static void setMode(String mode) throws IllegalArgumentException {
		AMetricAggregator.MetricAsync res = parseAsync( mode );
		if ( res != null ){
			asyncMode = res;
		}
	}

	@Override
	public void flush() {
		// Never mode enqueues nothing, so there is nothing to flush.
		if (reporter != null && asyncMode != AMetricAggregator.MetricAsync.never){
			reporter.flush();
		}
	}
	
	public void setSink(MetricRecorder rec){
		sink = rec;
	}

	@Override
	public void resetCount() {
		sampleCount = 0;		
	}

}
