/*
 * Per-call JDBC exit-call data that derives a backend identity from a Connection: the URL,
 * possibly replaced by a UrlMappingRegistry mapping, plus the provider, vendor, version, host,
 * port, schema and a per-connection id. Most getters compute their value lazily and keep it in a
 * field, so the first successful call fixes the value. resolveUrl is the hub: it sets
 * proxiedConnection, urlMapping and connectionId, which getMetaData, detectProvider and
 * JdbcExitCallHandler then read. Host, port and schema come from parsing the URL in loadUrlInfo,
 * and parsed results are shared across instances through a static BoundedCache. The public getters
 * log lookup failures and return null or a fallback.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentPolicy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallParameters;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SessionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.UrlMappingRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.util.AgentProperties;
import com.fenvetra.ee.util.sql.JdbcUrl;
import com.fenvetra.ee.util.string.StringChecks;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

public class JdbcConnectionInfo extends ExitCallData
{
	private static final Logger LOG = Logger.getLogger(decode(toChars("")));

	/**
	 * The connection handed in. proxiedConnection is what ConnectionResolver unwraps from it in
	 * resolveUrl, and getMetaData and detectProvider prefer it whenever it is non-null.
	 */
	protected Connection connection;
	protected Connection proxiedConnection;

	protected UrlMapping urlMapping;
	private JDBCProvider provider;
	protected boolean directConnection;
	/**
	 * Once this is non-null, resolveUrl returns it at once, so setUrl skips the whole lookup,
	 * including mapping and connection-id resolution.
	 */
	private String url = null;
	private String databaseId = null;
	/**
	 * Read only by loadUrlInfo, where it takes the place of resolveUrl as the URL to parse.
	 */
	private String overrideUrl;
	private DatabaseMetaData metaData;
	/**
	 * A null value means host, port and schema are not loaded yet; resetCachedInfo clears it to
	 * force a reparse.
	 */
	JdbcUrl parsedUrl = null;
	String cachedId = null;
	String cachedName = null;
	String cachedSchema = null;
	String vendor = null;
	String version = null;
	private String connectionId;
	/**
	 * Shared by all instances and created lazily in ensureCache; volatile makes the double-checked
	 * creation publish the cache safely to other threads.
	 */
	private static volatile BoundedCache<String, JdbcUrl> parsedUrlCache;
	/**
	 * Log messages and property keys, read by array index in the methods below, so reordering the
	 * entries changes which text each call uses.
	 */
	private static final String[] strings = { decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")) };

	public JdbcConnectionInfo(SessionContext session)
	{
		super(session);
	}

	public void resetCachedInfo()
	{
		parsedUrl = null;
	}

	public JdbcConnectionInfo(ExitCallParameters params)
	{
		super(params);
	}

	public void setUrl(String urlOverride)
	{
		this.url = urlOverride;
	}

	/**
	 * A failure returns null without caching it, so the next call tries again. The DB2 branch
	 * passes proxiedConnection as an earlier resolveUrl call left it.
	 */
	public String getDatabaseId()
	{
		if (this.databaseId != null)
		{
			return this.databaseId;
		}

		if (getProvider() != JDBCProvider.DB2) {
			this.databaseId = resolveUrl();
		} else
			try {
				this.databaseId = JdbcProviderDetector.resolveUrl(this.proxiedConnection, getProvider(), this);
			} catch (Exception e) {
				LOG.warn(strings[1], e);
				return null;
			}
		return this.databaseId;
	}

	/**
	 * Resolves the URL in this order: connection-derived URL, provider-specific resolution, then
	 * the policy's metadata URL, and finally the provider name. It then applies any mapping and
	 * assigns the connection id. The result is cached in url.
	 */
	public String resolveUrl()
	{
		boolean toggle = ControlFlags.toggle;
		if (this.url != null)
		{
			return this.url;
		}
		try {
			// For a direct connection the raw connection is used as is, and its class is
			// registered; otherwise ConnectionResolver unwraps it.
			if (this.directConnection) {
				this.proxiedConnection = this.connection;
				ConnectionClassRegistry.getInstance().register(this.proxiedConnection.getClass());
				if (toggle) {
					this.proxiedConnection = ConnectionResolver.getInstance().resolve(this.connection);
				}
			}
			else {
				this.proxiedConnection = ConnectionResolver.getInstance().resolve(this.connection);
			}

			this.url = null;

			// When the toggle is off, the policy fallback runs only if proxiedConnection is null;
			// after provider resolution the block exits even when that resolution returned null.
			lookup: {
				if (this.proxiedConnection != null) {
					this.url = JdbcProviderDetector.getUrlFromConnection(this);

					if (this.url != null) {
						break lookup;
					}
					this.url = JdbcProviderDetector.resolveUrl(this.proxiedConnection, getProvider(), this);

					if (!toggle) {
						break lookup;
					}
				}

				AgentPolicy policy = TransactionMonitor.getInstance().getPolicy();

				if ((policy != null) && (policy.useMetaDataUrl())) {
					this.url = getMetaData().getURL();

					// If the metadata has no URL, the provider's enum name stands in, so the
					// result is not null on this path.
					if (this.url == null) {
						this.url = getProvider().name();
					}
				}
			}

			if (LOG.isTraceEnabled()) {
				LOG.trace(strings[2] + getProvider() + strings[3] + this.url);
			}

			// The mapped name replaces the URL, and urlMapping stays set so that the handler can
			// use the mapped name as the display name.
			this.urlMapping = UrlMappingRegistry.lookup(this.url);

			if (this.urlMapping != null) {
				this.url = this.urlMapping.getMappedName();
			}
			
			// The id is keyed on the unwrapped connection when one exists, so wrappers around the
			// same physical connection share an id.
			Connection con = this.proxiedConnection == null ? this.connection : this.proxiedConnection;
			
			// the id is computed once per connection and then reused
			if (ConnectionIdRegistry.hasId(con)) {
				this.connectionId = ConnectionIdRegistry.getId(con);
				if (toggle) {
					this.connectionId = lookupConnectionId(con);
					ConnectionIdRegistry.setId(con, this.connectionId);
				}
			}
			else {
				this.connectionId = lookupConnectionId(con);
				ConnectionIdRegistry.setId(con, this.connectionId);
			}

			return this.url;
		}
		catch (Exception e) {
			LOG.warn(strings[1], e);
		}return null;
	}

	/**
	 * When the property at strings[6] is set to any value, each call returns a fresh random UUID.
	 * Otherwise an id is queried only for connection classes whose name starts with strings[5].
	 */
	private String lookupConnectionId(Connection con)
	{
		String ask = AgentProperties.get(strings[6]);
		
		if (ask != null)
		{
			return UUID.randomUUID().toString();
		}

		if ((con != null) && (con.getClass().getName().startsWith(strings[5]))) {
			try {
				DatabaseMetaData md = con.getMetaData();
				// indexOf must equal 0, so the product name and the product version must each
				// begin with their expected prefix; if either fails, null is returned.
				if ((md.getDatabaseProductName().indexOf(strings[10]) != 0) || (md.getDatabaseProductVersion().indexOf(strings[9]) != 0)) {
					return null;
				}

				Statement stmt = con.createStatement();
				String result;
				try {
					// Only the first column of the first row is used as the id.
					ResultSet rs = stmt.executeQuery(strings[12]);
					try {
						rs.next();
						result = rs.getString(1);
					}
					finally {
						rs.close();
					}
				} finally {
					stmt.close();
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug(strings[8] + con + strings[11] + result);
				}
				return result;
			}
			catch (SQLException e)
			{	
				LOG.error(strings[4], e);
				// When the toggle is set, execution falls through to the debug log and the null
				// return below.
				if (!ControlFlags.toggle) {
					return null;
				}
			}
		}
		LOG.debug(strings[7]);

		return null;
	}

	/**
	 * Holds the port as a string. For example, if parsing yields host db and port 5432, cachedName
	 * becomes db and cachedId becomes 5432.
	 */
	public String getCachedId()
	{
		if (this.parsedUrl == null) {
			loadUrlInfo();
		}

		return this.cachedId;
	}

	public String getCachedName()
	{
		if (this.parsedUrl == null) {
			loadUrlInfo();
		}

		return this.cachedName;
	}

	/**
	 * A known provider supplies the vendor directly. Otherwise the metadata product name is used,
	 * and an empty name becomes OTHER's vendor. After an exception, vendor stays null, so the next
	 * call retries.
	 */
	public String getVendor2()
	{
		if (this.vendor == null) {
			this.provider = getProvider();
			if ((this.provider != null) && (this.provider != JDBCProvider.OTHER)) {
				this.vendor = getProvider().getVendor();

				if (!ControlFlags.toggle) {
					return this.vendor;
				}

			}

			try
			{
				this.vendor = getMetaData().getDatabaseProductName();
				if (StringChecks.isEmpty(this.vendor))
				{
					this.vendor = JDBCProvider.OTHER.getVendor(); }
			}
			catch (Exception e) {
				LOG.warn(strings[14] + e);
			}
		}

		return this.vendor;
	}

	public void setMetaData(DatabaseMetaData metadata) {
		this.metaData = metadata;
	}

	/**
	 * The first metadata obtained is kept. The proxied connection is preferred, so resolveUrl
	 * should run first for the proxied connection to be the one used.
	 */
	protected DatabaseMetaData getMetaData()
			throws SQLException {
		if (this.metaData == null) {
			if (this.proxiedConnection != null) {
				this.metaData = this.proxiedConnection.getMetaData();
				if (ControlFlags.toggle) {
					this.metaData = this.connection.getMetaData();
				}
			}
			else
				this.metaData = this.connection.getMetaData();
		}
		return this.metaData;
	}

	/**
	 * The detected provider is not stored here, so detection repeats on each call until
	 * setProvider runs or getVendor2 stores the result.
	 */
	public JDBCProvider getProvider()
	{
		if (this.provider == null) {
			return detectProvider();
		}
		return this.provider;
	}

	public void setProvider(JDBCProvider provider)
	{
		this.provider = provider;
	}

	private JDBCProvider detectProvider()
	{
		Connection connection;
		if (this.proxiedConnection != null) {
			connection = this.proxiedConnection;
		}
		else
		{
			connection = this.connection;
		}

		JDBCProvider provider = null;
		// Detection is keyed on the connection's class name. A failure records OTHER under that
		// name in the detector's providerCache.
		String name = connection.getClass().getName();
		try {
			provider = JdbcProviderDetector.providerForUrl(name);
		} catch (Throwable t) {
			LOG.error(strings[15] + connection.getClass(), t);
			provider = JDBCProvider.OTHER;
			JdbcProviderDetector.providerCache.put(name, provider);
		}

		return provider;
	}

	public String getCachedSchema()
	{
		if (this.parsedUrl == null) {
			loadUrlInfo();
		}

		return this.cachedSchema;
	}

	/**
	 * If parsing fails or no URL resolves, parsedUrl stays null, so every cached getter retries
	 * the whole load.
	 */
	private void loadUrlInfo()
	{
		try {
			String dbUrl = null;
			if (this.overrideUrl != null)
			{
				dbUrl = this.overrideUrl;
			}
			else {
				dbUrl = resolveUrl();
			}
			if (dbUrl != null) {
				this.parsedUrl = getParsedUrl(dbUrl);
				if (this.parsedUrl == null) {
					this.parsedUrl = new JdbcUrl(dbUrl);
					this.parsedUrl.parse();
					putParsedUrl(dbUrl, this.parsedUrl);
				}

				// Name and id change only when a host was parsed; otherwise they keep earlier
				// values, such as those set through the setters. Schema is always overwritten.
				if (this.parsedUrl.getHost() != null) {
					this.cachedName = this.parsedUrl.getHost();
					this.cachedId = String.valueOf(this.parsedUrl.getPort());
				}
				this.cachedSchema = this.parsedUrl.getDatabase();
			}
		} catch (Exception e) {
			LOG.warn(strings[0], e);
		}
	}

	private static JdbcUrl getParsedUrl(String dbAlis)
	{
		ensureCache();
		return parsedUrlCache.get(dbAlis);
	}

	private static void putParsedUrl(String dbAlis, JdbcUrl metadata)
	{
		ensureCache();
		parsedUrlCache.put(dbAlis, metadata);
	}

	private static void ensureCache()
	{
		if (parsedUrlCache == null)
			synchronized (JdbcConnectionInfo.class) {
				if (parsedUrlCache == null)
					parsedUrlCache = new BoundedCache<>(TransactionMonitor.getScheduler(), 20);
			}
	}

	/**
	 * Each setter writes the field named in the setter's own name, whatever its parameter is
	 * called.
	 */
	public void setCachedId(String databaseId)
	{
		this.cachedId = databaseId;
	}

	public void setCachedName(String schema)
	{
		this.cachedName = schema;
	}

	public void setCachedSchema(String name)
	{
		this.cachedSchema = name;
	}

	public void setVendor(String value)
	{
		this.vendor = value;
	}

	/**
	 * A failure leaves version null, so later calls query the metadata again.
	 */
	public String getVersion()
	{
		if (this.version == null) {
			try {
				this.version = getMetaData().getDatabaseProductVersion();
			} catch (Exception ex) {
				LOG.warn(strings[13], ex);
				this.version = null;
			}
		}

		return this.version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public void setOverrideUrl(String urlOverride)
	{
		this.overrideUrl = urlOverride;
	}
	
	public String getConnectionId() {
		return this.connectionId;
	}

	/**
	 * A one-character string gets an extra XOR with 0x27 before decode applies the five-key cycle.
	 */
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x27;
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
					key = 18;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 75;
					break;
				default:
					key = 39;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
