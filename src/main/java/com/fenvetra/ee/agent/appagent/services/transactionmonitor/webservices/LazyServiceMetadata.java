/*
 * Holds request metadata (host, path, method, user, query and a value) that is fetched from a
 * NameAccessor source on first use and cached in fields. The getters read through source without a
 * null check, so setSource or the source constructor must run before any of them. resolve pulls
 * every part up front and tolerates parts the source does not support. reset clears every field,
 * including source, so a pooled instance must get setSource again before reuse.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptContext;
import com.fenvetra.util.org.apache.log4j.Logger;

public class LazyServiceMetadata extends AbstractInterceptContext {

	private static final Logger LOG = Logger.getLogger(decode(toChars("")));

	/**
	 * A null field means "not fetched yet", so a part for which the source returns null is asked
	 * for again on every call.
	 */
	private NameAccessor source;
	private String host;
	private String path;
	private String method;
	private String user;
	private String query;
	private String cachedValue;
	/**
	 * Kept apart from cachedValue because null is a valid value; the flag ensures source.getValue
	 * is asked at most once between resets.
	 */
	private boolean resolved;
	private static final String[] STRINGS;

	static {
		String[] tmp = new String[8];
		tmp[0] = decode(toChars(""));
		tmp[1] = decode(toChars(""));
		tmp[2] = decode(toChars(""));
		tmp[3] = decode(toChars(""));
		tmp[4] = decode(toChars(""));
		tmp[5] = decode(toChars(""));
		tmp[6] = decode(toChars(""));
		tmp[7] = decode(toChars(""));
		STRINGS = tmp;
	}

	public LazyServiceMetadata() {

	}

	/**
	 * Deprecated in favor of {@link #setSource(NameAccessor)}.
	 * 
	 * @param source
	 */
	@Deprecated
	public LazyServiceMetadata(NameAccessor source) {
		this.source = source;
		if (LOG.isDebugEnabled() && source != null) {
			LOG.debug(STRINGS[1] + source.getClass().getName());
		}
	}
	
	/**
	 * Returns this so the call can be chained right after taking an instance.
	 */
	public LazyServiceMetadata setSource(NameAccessor source) {
		this.source = source;
		if (LOG.isDebugEnabled() && source != null) {
			LOG.debug(STRINGS[1] + source.getClass().getName());
		}
		return this;
	}

	@Override
	public void reset() {
		source = null;
		host = null;
		path = null;
		method = null;
		user = null;
		query = null;
		cachedValue = null;
		resolved = false;
	}

	public String getHost() {
		if (host == null) {
			host = source.getHost();
		}
		return host;
	}

	public String getPath() {
		if (path == null) {
			path = source.getPath();
		}
		return path;
	}

	public String getMethod() {
		if (method == null) {
			method = source.getMethod();
		}
		return method;
	}

	/**
	 * Unlike the other getters, it catches any exception; user then stays null and the next call
	 * asks the source again.
	 */
	public String getUser() {
		if (user == null) {
			try {
				user = source.getUser();
			} catch (Exception e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(STRINGS[0], e);
				}
			}

		}
		return user;
	}

	public String getQuery() {
		if (query == null) {
			query = source.getQuery();
		}
		return query;
	}

	/**
	 * Reads the value without logging an UnsupportedOperationException, unlike resolve.
	 */
	public String getCachedValue() {
		if (!resolved) {
			resolved = true;
			cachedValue = readValue(false);
		}
		return cachedValue;
	}

	/**
	 * Reads every part from the source now, while the request that it reads is still in progress; the parts that
	 * the source cannot supply stay unset.
	 */
	public void resolve() {
		if (source == null) {
			return;
		}
		// Each getter is run on its own, so an UnsupportedOperationException from one part does
		// not stop the others; other exception types still propagate. getUser is left out because
		// it handles its own exceptions.
		for (Runnable part : new Runnable[] { this::getHost, this::getPath, this::getMethod, this::getQuery }) {
			try {
				part.run();
			} catch (UnsupportedOperationException e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(STRINGS[7] + source.toString(), e);
				}
			}
		}
		getUser();
		// Skipped if getCachedValue has already run, so the source is never read twice for the
		// value.
		if (!resolved) {
			resolved = true;
			cachedValue = readValue(true);
		}
	}

	/**
	 * Reads the value from the source.
	 * 
	 * @return a String, possibly null.
	 */
	private String readValue(boolean logExceptions) {
		String value = null;
		try {
			value =  source.getValue();
		} catch (UnsupportedOperationException e) {
			if (LOG.isDebugEnabled() && logExceptions) {
				LOG.debug(STRINGS[7] + source.toString(), e);
			}
			value = null;			
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(STRINGS[6] + value);
		}
		return value;
	}

	@Override
	public String toString() {
			// getHost and getMethod fill their caches, but the value is read through readValue, so
			// cachedValue and resolved stay unchanged.
			boolean didy = AbstractWebServiceEntryPoint.enabled;
			StringBuilder sb = new StringBuilder();
			sb.append(STRINGS[2]);
			sb.append(STRINGS[3]).append(getHost()).append('\'');
			sb.append(STRINGS[4]).append(getMethod()).append('\'');
			sb.append(STRINGS[5]).append(readValue(false)).append('\'');
			sb.append(']');
			String result = sb.toString();
			// When AFastMethodInterceptor.flowFlag is set, each call flips
			// AbstractWebServiceEntryPoint.enabled relative to the value read at the start.
			if (AFastMethodInterceptor.flowFlag) {
				AbstractWebServiceEntryPoint.enabled = !didy;
			}
		return result;
	}

	/**
	 * A one-character input gets its character XORed with 0x26 before decode runs.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		// short strings get an extra mask on the first character
		if (chars.length == 1) {
			chars[0] ^= 0x26;
		}
		return chars;
	}

	/**
	 * Keys cycle by index mod 5 through 60, 52, 2, 92 and 38; index 5 wraps back to 60.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 60;
					break;
				case 1:
					key = 52;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 38;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
