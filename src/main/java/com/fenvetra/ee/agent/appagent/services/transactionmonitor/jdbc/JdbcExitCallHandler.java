/*
 * A singleton exit-call interceptor for JDBC that turns the JdbcConnectionInfo carried as call
 * context into backend identity parameters and a display name. AbstractExitCallInterceptor drives
 * it. collectParameters refreshes the URL from the connection metadata and then hands the context
 * to the inherited extractParameters. getParameterValue and formatParameter dispatch on the naming
 * parameter's name to the matching JdbcConnectionInfo getter. buildDisplayName prefers a URL
 * mapping, then the backend naming rule, then a vendor, schema and host composition. The naming
 * and parameter methods cast the context to JdbcConnectionInfo; collectExtraParameters checks the
 * type first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JDBCExitCallConstants;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class JdbcExitCallHandler extends AbstractExitCallInterceptor
{
	/**
	 * Read by index. Indices 0, 1, 4, 6, 7 and 8 are the parameter names compared in
	 * getParameterValue, formatParameter and resolveField.
	 */
	private static final String[] messages = { decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")) };

	private static final Logger LOG = Logger.getLogger(decode(toChars("")));

	/**
	 * The first entry is decoded and the rest are JDBCExitCallConstants names; composeName
	 * receives this array together with resultKeys.
	 */
	private static final String[] metadataKeys = { decode(toChars("")), JDBCExitCallConstants.SCHEMA.name(), JDBCExitCallConstants.VENDOR.name(), JDBCExitCallConstants.MAJOR_VERSION.name(), JDBCExitCallConstants.HOST.name(), JDBCExitCallConstants.PORT.name(), JDBCExitCallConstants.URL.name() };

	/**
	 * Same length as metadataKeys; this one static array is passed to composeName on every call.
	 */
	private static final String[] resultKeys = new String[metadataKeys.length];

	private static final JdbcExitCallHandler instance = new JdbcExitCallHandler();

	private JdbcExitCallHandler()
	{
	}

	public static JdbcExitCallHandler getInstance()
	{
		return instance;
	}

	@Override
	public String[] getParameterNames()
	{
		// The array holds only nulls; only its length, the identity adapter count, carries
		// information.
		return new String[BackendDefinition.getJdbcBackend().getIdentityAdapters().length];
	}

	@Override
	public String formatName(ExitCallContext callInfo, Object key)
	{
		try
		{
			// A failed cast is also caught here, so a context of the wrong type yields a warning
			// and null.
			JdbcConnectionInfo conInfo = (JdbcConnectionInfo)callInfo;
			return conInfo.resolveUrl();
		} catch (Exception exx) {
			LOG.warn(messages[15], exx);
		}return null;
	}

	@Override
	public String getParameterValue(BackendNamingStrategy parameter, ExitCallContext callInfo, Object key)
	{
		JdbcConnectionInfo conInfo = (JdbcConnectionInfo)callInfo;

		// The messages[8] parameter is the only one whose two paths differ: values use
		// getDatabaseId, which has the DB2-specific resolution, while formatting uses resolveUrl.
		if (parameter.getName().equals(messages[8])) {
			return conInfo.getDatabaseId();
		}
		return resolveField(parameter, conInfo, key);
	}

	@Override
	public String formatParameter(BackendNamingStrategy parameter, ExitCallContext callInfo, Object key)
	{
		JdbcConnectionInfo conInfo = (JdbcConnectionInfo)callInfo;

		if (parameter.getName().equals(messages[8])) {
			return conInfo.resolveUrl();
		}
		return resolveField(parameter, conInfo, key);
	}

	/**
	 * An unmatched parameter name is logged and then thrown as IllegalStateException, which this
	 * class does not catch.
	 */
	private String resolveField(BackendNamingStrategy parameter, JdbcConnectionInfo conInfo, Object key)
	{
		if (parameter.getName().equals(messages[7])) {
			return conInfo.getCachedSchema();
		}

		if (parameter.getName().equals(messages[6])) {
			return conInfo.getCachedName();
		}

		if (parameter.getName().equals(messages[1])) {
			return conInfo.getCachedId();
		}

		if (parameter.getName().equals(messages[0])) {
			return conInfo.getVendor2();
		}

		if (parameter.getName().equals(messages[4])) {
			return conInfo.getVersion();
		}

		LOG.debug(messages[5] + parameter.getName());
		throw new IllegalStateException(messages[2] + parameter.getName() + messages[3]);
	}

	@Override
	public boolean isEnabled()
	{
		return ruleConfig.isEnabled();
	}

	@Override
	protected Map<String, String> collectParameters(Object object, String className, String methodName, Object[] methodArguments, Throwable error, Object returnValue, ExitCallContext threadLocalData)
			throws Exception
	{
		JdbcConnectionInfo tdata = (JdbcConnectionInfo)threadLocalData;

		// The override must be set before the reset, so that the next cached getter reparses the
		// metadata URL instead of the resolved one. A SQLException from getMetaData propagates to
		// the caller.
		tdata.setOverrideUrl(tdata.getMetaData().getURL());
		tdata.resetCachedInfo();

		Map paramSet = extractParameters(new String[BackendDefinition.getJdbcBackend().getIdentityAdapters().length], tdata.getBackendDefinition(), threadLocalData, object);

		// The mapped name is put after extraction, so it replaces any value already stored under
		// messages[14].
		if (tdata.urlMapping != null) {
			paramSet.put(messages[14], tdata.urlMapping.getMappedName());
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(messages[13] + paramSet + messages[12] + messages[9] + tdata.getProvider().name() + "");
		}

		return paramSet;
	}

	@Override
	protected String buildDisplayName(Object object, String className, String methodName, Object[] methodArguments, Throwable error, Object returnValue, ExitCallContext threadLocalData, Map<String, String> params, Map<String, String> extraParameters)
	{
		JdbcConnectionInfo td = (JdbcConnectionInfo)threadLocalData;
		String result = null;

		try {
			// A URL mapping takes priority over every other naming source.
			if (td.urlMapping != null) {
				result = td.urlMapping.getMappedName();
				return result;
			}

			if (params == null) {
				return null;
			}

			BackendDefinition backend = td.getBackendDefinition();

			if ((backend != null) && (!ruleConfig.isBackendNamingDisabled())) {
				return composeName(metadataKeys, resultKeys, params, backend);
			}

			// A known provider's vendor wins; for OTHER or null the VENDOR parameter is used.
			String vendor = (td.getProvider() != null) && (td.getProvider() != JDBCProvider.OTHER) ? td.getProvider().getVendor() : params.get(JDBCExitCallConstants.VENDOR.name());

			String schema = params.get(JDBCExitCallConstants.SCHEMA.name());

			String host = params.get(JDBCExitCallConstants.HOST.name());

			// The HOST parameter only decides whether a host is appended; the text appended is
			// td's cached name, not that parameter.
			if (schema != null) {
				result = schema + "" + vendor + (host != null ? "" + td.getCachedName() : "");
				return result;
			}

			// MAJOR_VERSION is concatenated even when absent, which puts the text null into the
			// name.
			result = vendor + messages[11] + (host != null ? "" + td.getCachedName() : "") + params.get(JDBCExitCallConstants.MAJOR_VERSION.name());

			return result;
		} finally {
			if (LOG.isDebugEnabled()) {
				Connection con = null;
				if (td.proxiedConnection != null) {						
					con = td.proxiedConnection;
				} else {						
					con = td.connection;
				}
				
				if (con != null) {
					LOG.debug(messages[10] + result + "" + messages[12] + con.getClass().getName() + messages[9] + td.getProvider().name() + "");
				}
			}
		}
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.JDBC;
	}

	@Override
	protected Map<String, String> collectExtraParameters(Object instrumentedObject, String className, String methodName, Object[] methodArguments, Throwable error, Object returnValue, ExitCallContext threadLocalData)
			throws Exception
	{
		Map paramMap = super.collectExtraParameters(instrumentedObject, className, methodName, methodArguments, error, returnValue, threadLocalData);

		// Only a fixed marker pair is added, never the id itself. A null map from the superclass
		// is replaced with a new one.
		if ((threadLocalData instanceof JdbcConnectionInfo) && (((JdbcConnectionInfo)threadLocalData).getConnectionId() != null)) {
			if (paramMap == null) {
				paramMap = new HashMap<>();
			}

			paramMap.put(messages[17], messages[16]);

			return paramMap;
		}

		return paramMap;
	}

	/**
	 * One-character strings get an extra XOR with 0xf before decoding.
	 */
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0xf;
		}
		return chars;
	}

	// strings are stored XOR-encoded and decoded when the class loads
	private static String decode(char[] chars)
	{
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 89;
					break;
				case 1:
					key = 42;
					break;
				case 2:
					key = 24;
					break;
				case 3:
					key = 61;
					break;
				default:
					key = 15;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
