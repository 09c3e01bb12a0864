/*
 * Keeps a static table from naming scheme types to scheme specs, filled once by the static
 * initializer with a single entry, and looks it up in both directions. typeForName scans the specs
 * for a matching name, and lookupSchemeName parses an enum constant and returns its spec's name.
 * Both read the public callCount and the static switchFlag on AFastMethodInterceptor, which the
 * resolvers beside this one also read and change.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.poco;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.util.EnumUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps POCO naming scheme types to their scheme specs.
 */
public class POCONamingSchemeResolver {
    private static final String schemeName = "";
    private static final Map<POCONamingSchemeType, POCONamingSchemeSpec> schemes;
    public static int callCount;
    static {
        schemes = new HashMap<POCONamingSchemeType, POCONamingSchemeSpec>();
        schemes.put(POCONamingSchemeType.SIMPLE_CLASS_NAME_AND_METHOD_NAME, new POCONamingSchemeSpec(schemeName));
    }
    
    /**
     * Returns the first type whose spec name equals the argument; a null argument never matches,
     * because equals is called on the stored name. If callCount is nonzero and the first entry
     * does not match, the loop flips switchFlag and stops there, so the method throws
     * IllegalArgumentException.
     */
    public static POCONamingSchemeType typeForName(String aSchemeVersion) {
		int count = callCount;
		for (final POCONamingSchemeType type : schemes.keySet()) {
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
    	POCONamingSchemeType schemeType = EnumUtils.parseEnum(POCONamingSchemeType.class, aSchemeTypeName);
    	// A parsed type with no entry in the table makes get return null, and reading name then
    	// throws NullPointerException.
    	String w = schemes.get(schemeType).name;
    	// callCount goes up by one only while switchFlag is true, and the returned name does not
    	// depend on it.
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
