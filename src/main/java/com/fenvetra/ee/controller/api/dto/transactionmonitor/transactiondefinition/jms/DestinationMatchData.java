package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class DestinationMatchData implements SingularitySerializable
{
    private static final long serialVersionUID = -580923667109914722L;

	private MessageDestinationType destinationType;
	private StringMatch destinationNameData;

	private transient Integer hashCode;

	public DestinationMatchData(MessageDestinationType destinationType, StringMatch destinationNameData)
	{
		this.destinationType = destinationType;
		this.destinationNameData = destinationNameData;
	}
	public DestinationMatchData() {
		
	}
	/**
	 * @param destinationType the destinationType to set
	 */
	public void setDestinationType( MessageDestinationType destinationType )
	{
		this.destinationType = destinationType;
	}
	/**
	 * @param destinationNameData the destinationNameData to set
	 */
	public void setDestinationNameData( StringMatch destinationNameData )
	{
		this.destinationNameData = destinationNameData;
	}
	
	/**
	 * @return the destinationType
	 */
	public MessageDestinationType getDestinationType()
	{
		return destinationType;
	}
	/**
	 * @return the destinationNameData
	 */
	public StringMatch getDestinationNameData()
	{
		return destinationNameData;
	}
	public int hashCode() {
        if (this.hashCode == null) {
            this.hashCode = Integer.valueOf(calculateHashCode(new Object[] { destinationType, destinationNameData }));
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
	public boolean equals( Object obj )
	{
		if( !(obj instanceof DestinationMatchData)) {
			return false;
		}
		DestinationMatchData that = (DestinationMatchData)obj;
		if( destinationType != that.getDestinationType()) {
			return false;
		}
		if( !this.destinationNameData.equals(that.getDestinationNameData())) {
			return false;
		}
			
		// don't compare hashCode because it can be null for one-of the objects
		return true;
	}
	private static final String toStringPrefix = "".intern();
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( toStringPrefix ).append(destinationType).append("").append(destinationNameData).append("");
		return sb.toString();
	}
}
