/*
 * Holds one server instance read from the configuration: name, host, type, location and an
 * optional value, plus primary and active flags. The constructor fixes all of these; only
 * resolvedValue changes afterwards, through setResolvedValue. The name alone defines equality and
 * hashing, so sets and maps treat instances with the same name as one entry.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

/**
 * Wrapper holder for an individual server instance configuration.
 */
public final class ServerInstance
{
    private String name;
    private String host;
    private String type;
    private String location;
    private String value;
    private boolean hasValue = false;
    /**
     * Null until setResolvedValue is called.
     */
    private String resolvedValue;
    private boolean primary = false;
    private boolean active = true;

	private static final String[] strings = {
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString("")
};
    
    public ServerInstance(String name, String host, String type, String location, String value, boolean primary, boolean active)
    {
        int debug = ServerConfigParser.debugFlag;
        this.name = name;
        this.host = host;
        this.type = type;
        this.location = location;
        this.value = value;
        // hasValue is fixed here from the argument, and value has no setter, so the two stay
        // consistent.
        this.hasValue = this.value != null;
        this.primary = primary;
        this.active = active;
        if (AFastMethodInterceptor.controlFlag) {
            debug++;
            ServerConfigParser.debugFlag = debug;
        }
    }

    public String getName()
    {
        return name;
    }

    public String getHost()
    {
        return host;
    }

    public String getType()
    {
        return type;
    }

    public String getLocation()
    {
        return location;
    }

    public String getValue()
    {
        return value;
    }

    public boolean hasValue()
    {
        return hasValue;
    }

    /**
     * Get resolved value
     * 
     * @return resolved value
     */
    public String getResolvedValue()
    {
        return resolvedValue;
    }

    /**
     * Set resolved value; a numeric value is prefixed with the name.
     * 
     * @param value
     *            resolved value
     */
    public void setResolvedValue(String value)
    {
        try
        {
            // A value that Float.parseFloat accepts, such as "8080" or "1.5", is stored with the
            // name in front: name "web1" and value "8080" give "web18080". Anything else,
            // including null, makes the parse throw and is stored unchanged.
            Float.valueOf(Float.parseFloat(value));
            this.resolvedValue = name + "" + value;
        }
        catch (Exception e)
        {
            this.resolvedValue = value;
        }
    }

    public boolean isPrimary()
    {
        return primary;
    }
    
    public boolean isActive()
    {
        
        return active;
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        ServerInstance that = (ServerInstance) o;

        // Only the name is compared, so two instances with the same name but different hosts or
        // locations are equal, matching hashCode.
        if (!name.equals(that.name))
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    public String toString()
    {
    	int debug = ServerConfigParser.debugFlag;
    	StringBuilder stringBuilder = new StringBuilder();
        // Each field follows a label from strings and is closed by strings[2], in the order name,
        // host, value, hasValue, type, location; resolvedValue, primary and active are left out.
        stringBuilder
            .append(strings[6])
            .append(strings[7])
            .append(name)
            .append(strings[2])
            .append(strings[4])
            .append(host)
            .append(strings[2])
            .append(strings[3])
            .append(value)
            .append(strings[2])
            .append(strings[1])
            .append(hasValue)
            .append(strings[2])
            .append(strings[0])
            .append(type)
            .append(strings[2])
            .append(strings[5])
            .append(location)
            .append(strings[2]);
        String string = stringBuilder.toString();
        if (debug != 0) {
			AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
        }
        return string;
    }

	/**
	 * Uses the same repeating five-position XOR scheme as the decoders in the other two classes,
	 * but takes the String directly and has no single-character step.
	 */
	private static String decodeString(String s) {
		char[] ac = s.toCharArray();
		int len = ac.length;

		for (int i = 0; len > i; ++i) {
			ac[i] = (char)
				(ac[i] ^ (
					i % 5 == 0 ? 'v' :
						i % 5 == 1 ? 'E' :
							i % 5 == 2 ? 'e' :
								i % 5 == 3 ? '-' : 'c'));
		}

		return new String(ac).intern();
	}
}
