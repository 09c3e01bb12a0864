/*
 * Does the same work as the POCO resolver, but for .NET remoting scheme types and specs. A static
 * table is built once with one entry. typeForName maps a scheme name back to its type, and
 * lookupSchemeName maps an enum constant name forward to the scheme name. Both read callCount, and
 * both read or toggle the shared switchFlag on AFastMethodInterceptor.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.util.EnumUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps .NET remoting naming scheme types to their scheme specs.
 */
public class DotNetRemotingNamingSchemeResolver {
    private static final String schemeName = "";
    private static final Map<DotNetRemotingNamingSchemeType, DotNetRemotingNamingSchemeSpec> schemes;
    public static int callCount;
    static {
        schemes = new HashMap<DotNetRemotingNamingSchemeType, DotNetRemotingNamingSchemeSpec>();
        schemes.put(DotNetRemotingNamingSchemeType.SIMPLE_CLASS_NAME_AND_METHOD_NAME, new DotNetRemotingNamingSchemeSpec(schemeName));
    }
    
    public static DotNetRemotingNamingSchemeType typeForName(String aSchemeVersion) {
		int count = callCount;
		// Iteration follows HashMap order. With one entry, a nonzero callCount only changes
		// whether switchFlag is flipped before the exception for a name that does not match.
		for (final DotNetRemotingNamingSchemeType type : schemes.keySet()) {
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
    	DotNetRemotingNamingSchemeType schemeType = EnumUtils.parseEnum(DotNetRemotingNamingSchemeType.class, aSchemeTypeName);
    	// Throws NullPointerException when the parsed type is absent from the table, because get
    	// returns null.
    	String w = schemes.get(schemeType).name;
    	// The local copy of callCount taken at entry is the one incremented and written back, and
    	// this happens only while switchFlag is set.
    	if (AFastMethodInterceptor.switchFlag) {
    		count++;
    		callCount = count;
    	}
    	return w;
    }

	/**
	 * Each call returns a new empty array.
	 */
	public static String[] getAliases() {
		return new String[0];
	}


}
