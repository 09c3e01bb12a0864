/*
 * Renders one attribute of a business transaction as a string, selected by ConversionType. A null
 * transaction gives null. Numeric ids go through String.valueOf, and enum-valued attributes go
 * through EnumUtils. The two match-criteria types are aliases that recurse into SERVER_NAMING and
 * NAMING_SCHEME_NAME. The naming cases depend on whether the match criteria carry a match rule.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.util.EnumUtils;

/**
 * <p>Contains utility methods for converting business transaction attributes to strings.</p>
 */
public class StringConversionHelper {

	public static String convertToString(final BusinessTransaction2 bt, BTStringConverter.ConversionType conversion){
		
		// Returned only when no case matches the conversion type.
		String strOut = "";
		
		if(bt == null)
			return null;
		
		switch(conversion){
		case ID:
			return String.valueOf(bt.getId());
			
		case INTERNAL_ID:
			return String.valueOf(bt.getInternalId());
			
		case TIER_ID:
			return EnumUtils.enumNameCopy(bt.getTierId(),bt.getTierId());
			
		case TYPE_ID:
			return String.valueOf(bt.getTypeId());

		case SERVER_NAMING:
			String namingTypeStr = "";
			// strings[1] marks a transaction matched by a rule, and strings[0] one named by
			// discovery.
			if (null != bt.getMatchCriteria().getMatchRule()) {
				namingTypeStr = strings[1];
			} else {
				namingTypeStr = strings[0];
			}
			return namingTypeStr;
		case NAMING_SCHEME_NAME:
			String naming = "";
			MatchCriteria matchCriteria=bt.getMatchCriteria();
			// With a match rule the rule's name is used; otherwise the discovery naming scheme
			// type is used. When neither exists the result is "".
			if (null != matchCriteria.getMatchRule()) {
				naming = matchCriteria.getMatchRule().getName();
			}else{
				DiscoveryNamingConfig dnc = matchCriteria.getNamingConfig();
				if (null != dnc) {
					naming = dnc.getNamingSchemeType();
				}
			}
			return naming;
		case NAME:
			return bt.getName();
		case COMPONENT:
			return String.valueOf(bt.getComponentId());
		case TYPE:
			// A missing entry point type gives "" instead of reaching EnumUtils.
			return bt.getEntryPointType() == null ? "" : EnumUtils.enumNameCopy(bt.getEntryPointType(), bt.getEntryPointType());
		case MATCH_CRITERIA_TYPE:
			return convertToString(bt, BTStringConverter.ConversionType.SERVER_NAMING);
		case MATCH_CRITERIA_VALUE:
			return convertToString(bt, BTStringConverter.ConversionType.NAMING_SCHEME_NAME);
		}
		
		return strOut;
	}

	private static final String[] strings;
	static {
		// Both entries use the same per-index XOR cycle 84, 34, 82, 104, 105; for example, index 5
		// uses key 84 again.
		String[] values = new String[2];

		char[] chars = "".toCharArray();
		int length = chars.length;
		for (int i = 0; length > i; i++) {
			char c = chars[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 84;
				break;
			case 1:
				key = 34;
				break;
			case 2:
				key = 82;
				break;
			case 3:
				key = 104;
				break;
			default:
				key = 105;
				break;
			}
			chars[i] = (char) (c ^ key);
		}
		values[0] = new String(chars).intern();

		char[] chars1 = "".toCharArray();
		int length1 = chars1.length;
		for (int i = 0; length1 > i; i++) {
			char c = chars1[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 84;
				break;
			case 1:
				key = 34;
				break;
			case 2:
				key = 82;
				break;
			case 3:
				key = 104;
				break;
			default:
				key = 105;
				break;
			}
			chars1[i] = (char) (c ^ key);
		}
		values[1] = new String(chars1).intern();

		strings = values;
    }

	
}
