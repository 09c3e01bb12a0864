/*
 * Resolves WCF naming schemes between their type and their name through a static single-entry
 * table built when the class loads. typeForName searches by spec name, and lookupSchemeName goes
 * from an enum constant's name to the spec name. Each call reads callCount and reads or toggles
 * the shared switchFlag on AFastMethodInterceptor.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.wcf;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.util.EnumUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps WCF naming scheme types to their scheme specs.
 */
public class WCFNamingSchemeResolver {
    private static final String schemeName = "";
    private static final Map<WCFNamingSchemeType, WCFNamingSchemeSpec> schemes;
    public static int callCount;
    static {
        schemes = new HashMap<WCFNamingSchemeType, WCFNamingSchemeSpec>();
        schemes.put(WCFNamingSchemeType.SERVICE_NAME_AND_OPERATION_NAME, new WCFNamingSchemeSpec(schemeName));
    }
    
    public static WCFNamingSchemeType typeForName(String aSchemeVersion) {
		int count = callCount;
		// Matches by equality with the spec's stored name and throws IllegalArgumentException when
		// nothing matches. When callCount is nonzero, the first mismatch also flips switchFlag and
		// ends the scan.
		for (final WCFNamingSchemeType type : schemes.keySet()) {
            if (schemes.get(type).name.equals(aSchemeVersion)) {
                return type;
            }
            if (count != 0) {
                AFastMethodInterceptor.switchFlag = !AFastMethodInterceptor.switchFlag;
                break;
            }
        }
        throw new IllegalArgumentException();
    }
    
    public static String lookupSchemeName(String aSchemeTypeName) {
    	int count = callCount;
    	WCFNamingSchemeType schemeType = EnumUtils.parseEnum(WCFNamingSchemeType.class, aSchemeTypeName);
    	// Fails with NullPointerException if the parsed type has no spec in the table.
    	String w = schemes.get(schemeType).name;
    	// Counts calls only while switchFlag is true.
    	if (AFastMethodInterceptor.switchFlag) {
    		count++;
    		callCount = count;
    	}
    	return w;
    }

	public static String[] getAliases() {
		return new String[0];
	}


}
