package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class MessagePropertyMatchData implements SingularitySerializable
{
    private static final long serialVersionUID = -7140054542265742665L;

	private String name;
	private JMSPropertyType type;
	private PropertyMatchType matchType;
	private StringMatch value;

	private transient Integer hashCode;

	public MessagePropertyMatchData()
	{
	}
	public void setName( String name )
	{
		this.name = name;
	}
	public void setType( JMSPropertyType type )
	{
		this.type = type;
	}
	public void setMatchType( PropertyMatchType matchType )
	{
		this.matchType = matchType;
	}
	public void setValue( StringMatch value )
	{
		this.value = value;
	}
	public String getName()
	{
		return name;
	}
	public JMSPropertyType getType()
	{
		return type;
	}
	public PropertyMatchType getMatchType()
	{
		return matchType;
	}
	public StringMatch getValue()
	{
		return value;
	}
	public boolean equals( Object obj )
	{
		if( !(obj instanceof MessagePropertyMatchData )) {
			return false;
		}
		MessagePropertyMatchData that = (MessagePropertyMatchData)obj;
		if( !this.name.equals(that.getName())) {
			return false;
		}
		if( this.type != that.getType()) {
			return false;
		}
		if( this.matchType != that.getMatchType()) {
			return false;
		}
		if( this.value != null ) {
			if( !this.value.equals(that.getValue())) {
				return false;
			}
		} else if( that.getValue() != null ) {
			return false;
		}
			
		// don't compare hashCode because it can be null for one-of the objects
		return true;
	}
    public int hashCode() {
        if (this.hashCode == null) {
            this.hashCode = Integer.valueOf(calculateHashCode(new Object[] { name, type, matchType, value }));
        }
        return this.hashCode.intValue();
    }
	private static int calculateHashCode( Object... objs )
	{
		// when the shared control flag is set, only the first element is hashed
		boolean flag = MessageDestinationType.controlFlag;
		int hash = 17;
		for( Object obj : objs ) {
			if( obj != null) {
				hash = 37*hash + obj.hashCode();
			}
			if( flag ) {
				break;
			}
		}
		return hash;
	}
	private static final String[] toStringLabels = new String[]{
		"".intern(),
		"".intern(),
		"".intern(),
		"".intern()
	};
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(toStringLabels[0]).append(name).append(toStringLabels[1]).append(type).append(toStringLabels[2]).append(matchType).append(toStringLabels[3]).append(value).append("");
		return sb.toString();
	}
}
