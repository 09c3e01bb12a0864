/*
 * Describes an exit-point metric whose hash is computed at construction and which becomes a metric
 * through toMetric. The constructor stores the call details and strips a fixed prefix and suffix
 * from wrapped tier names. It also reads the application id from a configuration channel that is
 * fetched once and shared by all instances. buildTags picks a starting group of tags from the
 * metric type and, when the shared Settings.detailMode is nonzero, falls through into the later
 * groups too. equals compares the same fields the hash was built from, checking the cached hash
 * first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.matchrule.ExecutionSpan;
import com.fenvetra.matchrule.MetricNamespace;
import com.fenvetra.matchrule.MetricNode;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.agent.util.MetricDescriptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.EqualityUtils;
import com.fenvetra.ee.util.string.StringUtils;

/**
 * Key for exit point metrics.
 */
public class ExitPointMetricKey2 implements MetricDescriptor
{

	private final String sourceName;
	private final String displayName;
	private final String rawName;
	private final String targetName;
	private final String operationName;
	private final String remoteName;
	private final String extraName;
	private final String applicationId;
	private final String subtype;
	private final boolean wrapped;
	private final TransactionExitPointType exitPointType;
	protected final BTPerformanceCounterType counterType;
	protected boolean enabled = false;
	private final CrossAppDownstreamPerformanceCounterKey.MetricType metricType;
	private final CrossAppBreadCrumb.CallType callType;

	/**
	 * Computed once in the constructor from the final fields; equals uses it as a quick mismatch
	 * check.
	 */
	private int hash;
	/**
	 * Static, so it is set on the first construction and reused by every later instance.
	 */
	private static IConfigurationChannel configChannel;

	private static final String[] lookupStrings = {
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

	ExitPointMetricKey2(String sourceName, String tierName, TransactionExitPointType exitPointType,
						String tierHost, BTPerformanceCounterType counterType,
						String clientMethodName, String dest, String tierPort, String tierProtocol,
						CrossAppDownstreamPerformanceCounterKey.MetricType metricType,
						CrossAppBreadCrumb.CallType callType)
	{
		// The detail level is read once here, so the display name follows its value at the start
		// of construction.
		int detail = Settings.detailMode;
		this.sourceName = sourceName;
		this.exitPointType = exitPointType;
		this.subtype = tierHost;
		this.counterType = counterType;
		this.rawName = tierName;
		this.targetName = clientMethodName;
		this.operationName = dest;
		this.remoteName = tierPort;
		this.extraName = tierProtocol;
		this.metricType = metricType;
		this.callType = callType;

		// configChannel must be set before getApplicationID is called, so it is fetched from the
		// transaction monitor on first use.
		if (configChannel == null)
		{
			initChannel();
		}

		applicationId = configChannel.getApplicationID();

		// A tier name counts as wrapped only when it both starts with lookupStrings[0] and ends
		// with lookupStrings[1]; tierName must be non-null here.
		wrapped = tierName.startsWith(lookupStrings[0]) &&
				tierName.endsWith(lookupStrings[1]);
		if (wrapped)
		{
			// With detailMode zero the display name is the text between the markers: for a prefix
			// of p characters and a suffix of s characters, a name of length n yields substring(p,
			// n - s); any other mode keeps the full name.
			String name = tierName.substring(lookupStrings[0].length(),
					tierName.length()-lookupStrings[1].length());
			if (detail != 0)
				name = tierName;
			displayName = name;
		}
		else
		{
			displayName = tierName;
		}

		// Fields are combined by XOR; sourceName and displayName must be non-null, and optional
		// strings that are null or empty are skipped, so both add nothing.
		hash = sourceName.hashCode();
		hash ^= displayName.hashCode();
		hash ^= EnumUtils.enumHashCode(exitPointType);
		if (!StringUtils.isEmpty(tierHost))
			hash ^= tierHost.hashCode();
		hash ^= EnumUtils.enumHashCode(counterType);
		if (!StringUtils.isEmpty(clientMethodName))
			hash ^= clientMethodName.hashCode();
		if (!StringUtils.isEmpty(dest))
			hash ^= dest.hashCode();
		if (!StringUtils.isEmpty(tierPort))
			hash ^= tierPort.hashCode();
		if (!StringUtils.isEmpty(tierProtocol))
			hash ^= tierProtocol.hashCode();
		if (metricType != null)
			hash ^= EnumUtils.enumHashCode(metricType);
		if (applicationId != null)
			hash ^= applicationId.hashCode();

		if (AFastMethodInterceptor.active)
		{
			detail++;
			Settings.detailMode = detail;
		}
	}

	public BTPerformanceCounterType getCounterType()
	{
		return counterType;
	}

	public void reset()
	{
	}

	/**
	 * The metric type picks the first group of tags; a metric type not named in the switch yields
	 * tags holding only the namespace.
	 */
	protected MetricNode buildTags() {
		int detail = Settings.detailMode;
		MetricNode tags = new MetricNode(MetricNamespace.DEFAULT);
		// each group falls through to the next one unless detailMode is zero
		switch (this.metricType) {
			case APP_SUMMARY_FOR_COMPONENT:
				tags.addLabel(lookupStrings[8]);
				tags.addLabel(lookupStrings[4]);
				tags.add(lookupStrings[7], getDetail());
				tags.add(lookupStrings[6], this.rawName);
				if (detail == 0) {
					return tags;
				}
			case APP_SUMMARY_CROSS_APP:
				tags.addLabel(lookupStrings[8]);
				tags.add(lookupStrings[2], this.remoteName);
				tags.add(lookupStrings[7], getDetail());
				tags.add(lookupStrings[5], this.sourceName);
				// Synchronous calls use targetName for this tag, and any other call type uses
				// rawName.
				tags.add(lookupStrings[6], this.callType == CrossAppBreadCrumb.CallType.SYNC ? this.targetName : this.rawName);
				if (detail == 0) {
					return tags;
				}
			case BT_METRIC_FOR_UPSTREAM_BT_ASYNC:
				tags.addLabel(lookupStrings[9]);
				tags.add(lookupStrings[10], this.operationName);
				tags.add(lookupStrings[2], this.targetName);
				tags.add(lookupStrings[7], getDetail());
				// Wrapped tier names put rawName here instead of remoteName.
				tags.add(lookupStrings[3], wrapped ? this.rawName : this.remoteName);
				tags.add(lookupStrings[5], this.sourceName);
				tags.add(lookupStrings[7], getDetail());
				tags.add(lookupStrings[3], this.remoteName);
				if (detail == 0) {
					return tags;
				}
			case BT_METRIC_FOR_DOWNSTREAM_BT_SYNC:
				tags.addLabel(lookupStrings[9]);
				tags.add(lookupStrings[10], this.extraName);
				tags.add(lookupStrings[2], this.remoteName);
				// This is the only group that names the exit type by a copy of the enum name
				// rather than the filter-resolved detail.
				tags.add(lookupStrings[7], EnumUtils.enumNameCopy(this.exitPointType, this.exitPointType));
				tags.add(lookupStrings[5], this.sourceName);
				tags.add(lookupStrings[6], this.targetName);
				if (detail == 0) {
					return tags;
				}
			case BT_METRIC_FOR_DOWNSTREAM_BT_ASYNC:
				tags.addLabel(lookupStrings[9]);
				tags.add(lookupStrings[10], this.extraName);
				tags.add(lookupStrings[2], this.remoteName);
				tags.add(lookupStrings[7], getDetail());
				tags.add(lookupStrings[5], this.sourceName);
				// As in the upstream group, wrapped names use rawName in place of remoteName.
				tags.add(lookupStrings[6], this.wrapped ? this.rawName : this.remoteName);
				// This is the last group, so the switch ends here whatever the detail mode.
				break;
		}

		return tags;
	}

	/**
	 * Converts the descriptor to a metric.
	 */
	public MetricKey toMetric()
	{
		// Tags are rebuilt on each call, so a change to Settings.detailMode between calls changes
		// the resulting metric.
		MetricNode tags = buildTags();
		ExecutionSpan execSpan = new ExecutionSpan(tags, CounterNameResolver.resolve(counterType));
		return MetricFactory.create(execSpan.build(), counterType);
	}

	private static IConfigurationChannel initChannel()
	{
		// The channel is fetched from the transaction monitor only while the static field is still
		// null; later calls return the cached one.
		if (configChannel == null)
		{
			configChannel = TransactionMonitorService.getTransactionMonitor().swapDemarcator();
		}
		return configChannel;
	}

	@Override
	public int hashCode()
	{
		return hash;
	}

	private String getDetail()
	{
		// Asks the CustomExitPointFilter singleton for a display name built from the exit type and
		// the stored subtype.
		return CustomExitPointFilter.getInstance().resolveExitPointName(exitPointType, subtype);
	}

	@Override
	public boolean equals(Object o)
	{
		boolean result = (this == o);
		if (!result)
		{
			if (o instanceof ExitPointMetricKey2)
			{
				ExitPointMetricKey2 compar = (ExitPointMetricKey2)o;
				// The cached hash is compared first so most mismatches end before any string
				// comparison; the remaining checks cover the fields the hash was built from.
				result = (this.hash == compar.hash) &&
						this.exitPointType == compar.exitPointType &&
						this.counterType == compar.counterType &&
						StringUtils.equalsNullSafe(this.subtype, compar.subtype) &&
						StringUtils.equalsNullSafe(this.sourceName, compar.sourceName) &&
						StringUtils.equalsNullSafe(this.displayName, compar.displayName) &&
						StringUtils.equalsNullSafe(this.targetName, compar.targetName) &&
						StringUtils.equalsNullSafe(this.operationName, compar.operationName) &&
						StringUtils.equalsNullSafe(this.remoteName, compar.remoteName) &&
						StringUtils.equalsNullSafe(this.extraName, compar.extraName) &&
						EqualityUtils.nullSafeEquals(this.metricType, compar.metricType) &&
						StringUtils.equalsNullSafe(applicationId, compar.applicationId);
			}
		}
		return result;
	}

	/**
	 * The enabled flag plays no part in the hash or equals, so changing it does not change how
	 * keys match.
	 */
	public void setEnabled(boolean newValue)
	{
		enabled = newValue;
	}

	public boolean getEnabled()
	{
		return enabled;
	}

	/**
	 * Each character is XORed with one of five constants chosen by its position modulo 5, and the
	 * result is interned so repeated strings share one instance.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
				case 0:
					chars[i] ^= 103;
					break;
				case 1:
					chars[i] ^= 23;
					break;
				case 2:
					chars[i] ^= 111;
					break;
				case 3:
					chars[i] ^= 87;
					break;
				default:
					chars[i] ^= 115;
			}
		}
		return new String(chars).intern();
	}

}
