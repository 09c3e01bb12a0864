/*
 * Turns a single configuration value into six boolean switches, then uses those switches to strip
 * or neutralise parts of a ConfigRequest2 before the agent uses it. The shared instance acts as a
 * ConfigChangeListener. Only its first onConfigChange call sets the switches; after that the
 * switches stay fixed and later changes are only logged at debug level. applyConfig does nothing
 * until that first call has run. Afterwards it edits the request in place: it masks node
 * properties, turns off raw SQL in the call graph, drops HTTP or POJO data gatherers, clears the
 * gatherer configurations of custom exit points and empties the info point gatherers.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.commonservices.ConfigChangeListener;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.CallGraphConfiguration;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.ee.rest.controller.request.NodeProperties;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConfigUpdateHandler implements ConfigChangeListener
{
	public static final String SETTINGS_KEY = fromMaskedChars(toMaskedChars(""));

	private static Logger log = Logger.getLogger(fromMaskedChars(toMaskedChars("")));

	private static final ConfigUpdateHandler INSTANCE = new ConfigUpdateHandler();

	public static final ConfigUpdateHandler getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Set to true at the end of the first onConfigChange and never reset in this class; it gates
	 * both later onConfigChange calls and applyConfig.
	 */
	private boolean configured = false;

	/**
	 * Package-private and plain (not volatile); the getters below are what applyConfig consults.
	 */
	boolean maskNodeProperties = false;
	boolean disableRawSql = false;
	boolean disableCustomExitPoints = false;
	boolean disablePojoGatherers = false;
	boolean disableHttpGatherers = false;
	boolean disableInfoPoints = false;

	private void setAll(boolean value)
	{
		maskNodeProperties = value;
		disableRawSql = value;
		disableCustomExitPoints = value;
		disablePojoGatherers = value;
		disableHttpGatherers = value;
		disableInfoPoints = value;
	}

	public boolean isMaskNodeProperties()
	{
		return maskNodeProperties;
	}

	public boolean isDisableRawSql()
	{
		return disableRawSql;
	}

	public boolean isDisableCustomExitPoints()
	{
		return disableCustomExitPoints;
	}

	public boolean isDisablePojoGatherers()
	{
		return disablePojoGatherers;
	}

	public boolean isDisableHttpGatherers()
	{
		return disableHttpGatherers;
	}

	public boolean isDisableInfoPoints()
	{
		return disableInfoPoints;
	}

	@Override
	public synchronized void onConfigChange(String paramName, String paramValue)
	{
		boolean debugTrue = ControlState.mode != 0;
		if (configured)
		{
			log.debug(fromMaskedChars(
                    toMaskedChars("")) + paramName + fromMaskedChars(
                    toMaskedChars("")));
			return;
		}
		log.info(fromMaskedChars(
                                                                toMaskedChars("")) +
				paramName + fromMaskedChars(toMaskedChars("")) +
				paramValue + "");
		// With ControlState.mode at zero, the first matching rule wins. An empty set or the first
		// keyword turns every switch off, the second keyword turns every switch on, and otherwise
		// each recognised token turns on its own switch. When both keywords are present, the off
		// check runs first and wins.
		Set<String> values = StringUtils.splitToSet(paramValue);
		if (values.isEmpty() || values.contains(fromMaskedChars(toMaskedChars(""))))
		{
			INSTANCE.setAll(false);
			if (!debugTrue)
			{
				log.info(INSTANCE.toString());
				configured = true;
				return;
			}
		}

		if (values.contains(fromMaskedChars(toMaskedChars(""))))
		{
			INSTANCE.setAll(true);
			if (!debugTrue)
			{
				log.info(INSTANCE.toString());
				configured = true;
				return;
			}
		}

		// Clears all switches before the token pass, so only the tokens present in this value end
		// up on.
		INSTANCE.setAll(false);

		for (String s_ : values)
		{
			// Tokens are trimmed and then compared with exact, case-sensitive equals. For example,
			// the set {A, B}, where A matches the raw SQL token and B matches nothing, leaves only
			// disableRawSql on and logs one warning for B.
			String s = s_.trim();
			if (s.equals(fromMaskedChars(
                    toMaskedChars(""))))
			{
				maskNodeProperties = true;
				if (!debugTrue)
				{
					continue;
				}
			}

			if (s.equals(fromMaskedChars(toMaskedChars("")))) {
				disableRawSql = true;
				if (!debugTrue)
				{
					continue;
				}
			}

			if (s.equals(fromMaskedChars(
                    toMaskedChars(""))))
			{
				disableCustomExitPoints = true;
				if (!debugTrue)
				{
					continue;
				}
			}

			if (s.equals(fromMaskedChars(
                    toMaskedChars("")))) {
				disablePojoGatherers = true;
				if (!debugTrue)
				{
					continue;
				}
			}

			if (s.equals(fromMaskedChars(toMaskedChars(""))))
			{
				disableHttpGatherers = true;
				if (!debugTrue)
				{
					continue;
				}
			}

			if (s.equals(fromMaskedChars(
                                                                                                                                                                                                                                                                            toMaskedChars(""))))
			{
				disableInfoPoints = true;
				if (!debugTrue)
				{
					continue;
				}
			}

			// This is reached only when the token matched none of the six names; the token is
			// otherwise ignored.
			log.warn(fromMaskedChars(toMaskedChars("")) + s +
					fromMaskedChars(
                    toMaskedChars("")) + paramName +
					fromMaskedChars(
                                                    toMaskedChars(""))
			);
			if (debugTrue)
			{
				break;
			}
		}

		log.info(INSTANCE.toString());
		configured = true;
	}

	@Override
	public String toString()
	{
		int mode = ControlState.mode;
		String res = fromMaskedChars(
                toMaskedChars("")) + maskNodeProperties + fromMaskedChars(
                toMaskedChars("")) + disableRawSql +
				fromMaskedChars(toMaskedChars("")) +
				disableCustomExitPoints + fromMaskedChars(
                toMaskedChars("")) + disablePojoGatherers +
				fromMaskedChars(
                toMaskedChars("")) + disableHttpGatherers +
				fromMaskedChars(toMaskedChars("")) +
				disableInfoPoints + fromMaskedChars(toMaskedChars(""));
		if (AFastMethodInterceptor.modeToggle)
		{
			mode++;
			ControlState.mode = mode;
		}
		return res;
	}

	public boolean isConfigured()
	{
		return configured;
	}

	/**
	 * Mutates mcr in place and returns nothing. Any exception, for example a null instrumentation
	 * point, is caught at the bottom and logged as a warning, so the steps after the failing one
	 * are skipped and the request is left partly edited.
	 */
	public void applyConfig(ConfigRequest2 mcr)
	{
		boolean debugTrue = ControlState.mode != 0;
		try
		{
			if (!isConfigured())
			{
				log.debug(fromMaskedChars(
                        toMaskedChars("")));
				return;
			}

			if (isDisableRawSql() || isMaskNodeProperties())
			{
				NodeProperties nodeProps = mcr.getNodeProperties();
				if (nodeProps != null)
				{
					// Pairs are copied into a map, so when names repeat, the later pair's value
					// wins and the repeats are collapsed.
					Map<String, String> props = new HashMap<String, String>();
					if (nodeProps.getNameValuePairs() != null)
					{
						for (NameValuePair nv : nodeProps.getNameValuePairs())
						{
							props.put(nv.getName(), nv.getValue());
							if (debugTrue)
							{
								break;
							}
						}
					}
					String password = props.get(fromMaskedChars(
                                                                                                                                                                                                                                                                                                                    toMaskedChars("")));
					// The value is replaced only when it exists and differs from the fixed
					// replacement, so a value that is already masked is not rewritten or logged
					// again.
					if (isMaskNodeProperties() && password != null && !password.equals(fromMaskedChars(
                                                                                                                                            toMaskedChars(""))))
					{
						log.info(fromMaskedChars(
                                toMaskedChars("")));
						props.put(fromMaskedChars(toMaskedChars("")),
								fromMaskedChars(
                                        toMaskedChars("")));
					}
					String rawSql = props.get(fromMaskedChars(
                                                            toMaskedChars("")));
					if (isDisableRawSql() && rawSql != null && !rawSql.equals(fromMaskedChars(
                                                                                                                                                                             toMaskedChars(""))))
					{
						log.info(fromMaskedChars(
                                toMaskedChars("")));
						props.put(fromMaskedChars(
                                                                                                                                                                                                                                                                                                            toMaskedChars("")), fromMaskedChars(
                                        toMaskedChars("")));
					}

					// The array is rebuilt from the map, so pair order follows HashMap iteration
					// and not the original order, and collapsed duplicates are lost.
					NameValuePair[] newProps = new NameValuePair[props.size()];
					int i = 0;
					for (String key : props.keySet())
					{
						newProps[i++] = new NameValuePair(key, props.get(key));
						if (debugTrue)
						{
							break;
						}
					}
					nodeProps.setNameValuePairs(newProps);
				}
			}

			// This runs separately from the node property step, so raw SQL is also switched off in
			// the call graph settings of the application configuration.
			if (isDisableRawSql())
			{
				ApplicationConfiguration config = mcr.getApplicationConfiguration();
				if (config != null)
				{
					CallGraphConfiguration cg = config.getCallGraphConfiguration();
					if (cg != null)
					{
						log.info(fromMaskedChars(
                                                                                                                                toMaskedChars("")));
						cg.setRawSQL(false);
					}
				}
			}

			if (isDisableHttpGatherers() || isDisablePojoGatherers())
			{
				DataGathererConfigs dgc = mcr.getDataGathererConfigs();
				if (dgc != null)
				{
					Collection<ADataGathererConfig> gatherers = dgc.getDataGathererConfigs();
					// With ControlState.mode at zero, the kept gatherers stay in their original
					// order, and the filtered list replaces the original one even when nothing was
					// removed.
					Collection<ADataGathererConfig> newGatherers = new ArrayList();
					if (gatherers != null)
					{
						for (ADataGathererConfig gg : gatherers)
						{
							if (gg instanceof HTTPRequestDataGathererConfig && isDisableHttpGatherers())
							{
								log.info(fromMaskedChars(toMaskedChars("")) +
										gg.getName());
								if (!debugTrue)
								{
									continue;
								}
							}
							if (gg instanceof POJODataGathererConfig && isDisablePojoGatherers())
							{
								log.info(fromMaskedChars(
										toMaskedChars("")) +
										gg.getName());
								if (!debugTrue)
								{
									continue;
								}
							}
							newGatherers.add(gg);
							if (debugTrue)
							{
								break;
							}
						}
						dgc.setDataGathererConfigs(newGatherers);
					}
				}
			}

			if (isDisableCustomExitPoints() && mcr.getCustomExitPoints() != null)
			{
				log.info(fromMaskedChars(toMaskedChars("")));

				Collection<CustomExitPointDefinition> exitPointDefinitions = mcr.getCustomExitPoints().getDefinitions();
				if (exitPointDefinitions != null)
				{
					for (CustomExitPointDefinition cepd : exitPointDefinitions)
					{
						// Called with no arguments on each definition's instrumentation point; a
						// definition whose instrumentation point is null throws and ends
						// applyConfig at the catch.
						cepd.getInstrumentationPoint().setDataGathererConfigurations();
						if (debugTrue)
						{
							break;
						}
					}
				}
			}

			if (isDisableInfoPoints())
			{
				InfoPointGathererConfigs gws = mcr.getInfoPointGathererConfigs();
				if (gws != null)
				{
					log.info(fromMaskedChars(toMaskedChars("")));
					// Installs a new empty list rather than clearing the existing one, so any
					// other holder of the old list still sees its entries.
					gws.setInfoPointGathererConfigs(new ArrayList<>());
				}
			}
		}
		catch (Exception e)
		{
			log.warn(fromMaskedChars(toMaskedChars("")),
					e);
		}
	}

	/**
	 * Only a one-character input is changed, by XOR with 0x25; any other input is returned as its
	 * plain char array.
	 */
	private static char[] toMaskedChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1)
		{
			chars[0] = (char) (chars[0] ^ 0x25);
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key that cycles every five positions (66, 15, 123, 123,
	 * 37). For example, index 9 uses 9 % 5 = 4, so 37. The result is interned.
	 */
	private static String fromMaskedChars(char[] chars)
	{
		for (int i = 0, len = chars.length; i < len; ++i)
		{
			chars[i] = (char) (chars[i] ^ (int) (i % 5 == 0 ? 66 : i % 5 == 1 ? 15 : i % 5 == 2 ? 123 : i % 5 == 3 ? 123 : 37));
		}
		return (new String(chars)).intern();
	}
}
