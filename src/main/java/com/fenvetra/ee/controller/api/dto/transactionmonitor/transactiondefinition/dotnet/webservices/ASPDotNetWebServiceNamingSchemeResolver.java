/*
 * Maps ASP.NET web service naming scheme types to specs in a static table that the class
 * initializer fills with one entry. typeForName finds the type whose spec carries a given name,
 * and lookupSchemeName parses an enum constant's name and returns the name of its spec. Both read
 * the public callCount, and both read or flip switchFlag on AFastMethodInterceptor, which the
 * other resolvers share.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.util.EnumUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps ASP.NET web service naming scheme types to their scheme specs.
 */
public class ASPDotNetWebServiceNamingSchemeResolver {
    private static final String schemeName = "";
    private static final Map<ASPDotNetWebServiceNamingSchemeType, ASPDotNetWebServiceNamingSchemeSpec> schemes;
    public static int callCount;
    static {
        schemes = new HashMap<ASPDotNetWebServiceNamingSchemeType, ASPDotNetWebServiceNamingSchemeSpec>();
        schemes.put(ASPDotNetWebServiceNamingSchemeType.SERVICE_NAME_AND_OPERATION_NAME, new ASPDotNetWebServiceNamingSchemeSpec(schemeName));
    }
    
    public static ASPDotNetWebServiceNamingSchemeType typeForName(String aSchemeVersion) {
		int count = callCount;
		// With a nonzero callCount, only the first entry is checked before switchFlag is toggled
		// and the scan stops. A null or unmatched name ends in IllegalArgumentException.
		for (final ASPDotNetWebServiceNamingSchemeType type : schemes.keySet()) {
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
    	ASPDotNetWebServiceNamingSchemeType schemeType = EnumUtils.parseEnum(ASPDotNetWebServiceNamingSchemeType.class, aSchemeTypeName);
    	// Because get returns null for a type that is not in the table, reading name then throws
    	// NullPointerException.
    	String w = schemes.get(schemeType).name;
    	// Only while switchFlag is true does callCount rise by one over the value read at entry.
    	if (AFastMethodInterceptor.switchFlag) {
    		count++;
    		callCount = count;
    	}
    	return w;
    }

	/**
	 * Returns a new empty array on every call.
	 */
	public static String[] getAliases() {
		return new String[0];
	}


}
