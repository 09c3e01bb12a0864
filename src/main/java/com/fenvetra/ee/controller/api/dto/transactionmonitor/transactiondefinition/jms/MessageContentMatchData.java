package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionUtil;

public class MessageContentMatchData implements SingularitySerializable
{
    private static final long serialVersionUID = -586939554824469935L;

    private MessageType messageMatchType;
    private MessagePropertyMatchData[] mapMessageMatchData;
	private StringMatch textMessageMatchData;

	private transient Integer hashCode;

	public MessageContentMatchData()
	{
	}
	/**
	 * @param mapMessageMatchData the mapMessageMatchData to set
	 */
	public void setMapMessageMatchData( MessagePropertyMatchData[] mapMessageMatchData )
	{
		this.mapMessageMatchData = mapMessageMatchData;
	}
	/**
	 * @param textMessageMatchData the textMessageMatchData to set
	 */
	public void setTextMessageMatchData( StringMatch textMessageMatchData )
	{
		this.textMessageMatchData = textMessageMatchData;
	}
	/**
	 * @return the mapMessageMatchData
	 */
	public MessagePropertyMatchData[] getMapMessageMatchData()
	{
		return mapMessageMatchData;
	}
	/**
	 * @return the textMessageMatchData
	 */
	public StringMatch getTextMessageMatchData()
	{
		return textMessageMatchData;
	}
	
	/**
	 * @return the messageMatchType
	 */
	public MessageType getMessageMatchType()
	{
		return messageMatchType;
	}
	/**
	 * @param messageMatchType the messageMatchType to set
	 */
	public void setMessageMatchType( MessageType messageMatchType )
	{
		this.messageMatchType = messageMatchType;
	}
	public int hashCode() {
        if (hashCode == null) {
            hashCode = Integer.valueOf(calculateHashCode(new Object[] { messageMatchType, CollectionUtil.asHashable(mapMessageMatchData), textMessageMatchData }));
        }
        return hashCode.intValue();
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
		if( !(obj instanceof MessageContentMatchData)) {
			return false;
		}
		MessageContentMatchData that = (MessageContentMatchData)obj;
		if(messageMatchType != that.getMessageMatchType()) {
			return false;
		}
		if( messageMatchType == MessageType.TEXT ) {
			if( !this.textMessageMatchData.equals(that.getTextMessageMatchData())) {
				return false;
			}
		} else if( messageMatchType == MessageType.MAP ) {
			if( !CollectionUtil.arraysEqual(mapMessageMatchData, that.getMapMessageMatchData())) {
				return false;
			}
		} else {
			return false;
		}
		
		// don't compare hashCode because it can be null for one-of the objects
		return true;
	}
	private static final String toStringPrefix = "".intern();
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( toStringPrefix ).append(messageMatchType).append("").append(textMessageMatchData).append("");
		return sb.toString();
	}
}
