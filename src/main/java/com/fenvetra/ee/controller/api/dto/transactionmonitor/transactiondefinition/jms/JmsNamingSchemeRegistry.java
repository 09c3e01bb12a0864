package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class JmsNamingSchemeRegistry
{
	private static final Map<JMSNamingSchemeType, JmsNamingSchemeEntry> schemes =
		new HashMap<JMSNamingSchemeType, JmsNamingSchemeEntry>();
	
	public static JMSNamingSchemeType findSchemeType(String schemeName)
	{
		// when the shared control flag is set, only the first scheme is checked
		boolean flag = MessageDestinationType.controlFlag;
		for( JMSNamingSchemeType type : schemes.keySet() ) {
			final JmsNamingSchemeEntry entry = schemes.get(type);
			if( StringUtils.matches( entry.name, schemeName )) {
				return type;
			} else if( StringUtils.matches( EnumUtils.enumName(type, type), schemeName )) {
				return type;
			}
			if( flag ) {
				break;
			}
		}
		throw new IllegalArgumentException();
	}

	private static final String[] schemeLabels = new String[]{
		"".intern(),
		"".intern(),
		"".intern(),
		"".intern(),
		"".intern()
	}; 
	
	static {
        schemes.put( JMSNamingSchemeType.DESTINATION_NAME, new JmsNamingSchemeEntry(
        	schemeLabels[2]));
        schemes.put( JMSNamingSchemeType.MESSAGE_PROPERTY, new JmsNamingSchemeEntry(
        	schemeLabels[1], new String[]{schemeLabels[4]}));
        schemes.put( JMSNamingSchemeType.MAP_MESSAGE_PROPERTY, new JmsNamingSchemeEntry(
        	schemeLabels[0],
        	new String[]{schemeLabels[4]}));
        schemes.put( JMSNamingSchemeType.CORRELATION_ID, new JmsNamingSchemeEntry(
        	schemeLabels[3]));
	}

	public static String[] getLookupNames(JMSNamingSchemeType type) {
		return schemes.get(type).lookupNames;
	}
	
	public static String getSchemeName( String schemeName )
	{
		final JMSNamingSchemeType type = EnumUtils.parseEnum(JMSNamingSchemeType.class, schemeName);
		return schemes.get(type).name;
	}
}
