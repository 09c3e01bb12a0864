/*
 * Lazy, cached view of an intercepted JMS message that is held as a plain Object. Message type,
 * correlation id and headers are fetched through JmsMessageHelper on first access, or through the
 * subclass's loadHeaders, and kept until clearState. Property reads are not cached: each call goes
 * back to the helper with the requested JMSPropertyType. clearState must run before the accessor
 * is pointed at a different message, or the cached values of the old message are returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

/**
 * Common superclass for access to a JMS message's type, headers, correlation id and properties.
 */
public abstract class JmsMessageAccessor extends AbstractInterceptContext
{
    /**
     * The raw message object passed to every JmsMessageHelper call. The helper, not this class,
     * knows its concrete type.
     */
    protected Object message;
    protected MessageType messageType;
    protected String correlationId;
    /**
     * Created once and emptied by clearState rather than replaced, so a reference returned by
     * getHeaders stays the same object across resets.
     */
    protected DestinationBuilder headers = new DestinationBuilder();

    public static boolean toStringActive = false;

    public JmsMessageAccessor()
    {
    }

    /**
     * Resets every cached value to null or empty, so the next getter call loads again from
     * whatever message is then set.
     */
    @Override
    public void clearState()
    {
        this.message = null;
        this.messageType = null;
        this.correlationId = null;
        this.headers.clear();
    }

    /**
     * Loading happens only while the cached value is null. If the helper returns null, each later
     * call asks the helper again.
     */
    public MessageType getMessageType()
    {
        if (this.messageType == null)
        {
            this.loadMessageType();
        }
        return this.messageType;
    }

    /**
     * A null destination is taken as "not yet loaded". Headers whose destination stays null after
     * loadHeaders are therefore reloaded on every call.
     */
    public DestinationBuilder getHeaders()
    {
        if (this.headers.getDestination() == null)
        {
            this.loadHeaders();
        }
        return this.headers;
    }

    public String getCorrelationId()
    {
        if (this.correlationId == null)
        {
            this.loadCorrelationId();
        }
        return this.correlationId;
    }

    public boolean hasProperty(String key)
    {
        return JmsMessageHelper.hasProperty(this.message, key);
    }

    /**
     * The helper's result is cast and then unboxed. A null result throws NullPointerException here
     * and in the other primitive getters below, while the object and string getters pass null
     * through.
     */
    public boolean getBooleanProperty(String key)
    {
        return (Boolean)JmsMessageHelper.getProperty(this.message, JMSPropertyType.BOOLEAN, key);
    }

    public byte getByteProperty(String key)
    {
        return (Byte)JmsMessageHelper.getProperty(this.message, JMSPropertyType.BYTE, key);
    }

    public double getDoubleProperty(String key)
    {
        return (Double)JmsMessageHelper.getProperty(this.message, JMSPropertyType.DOUBLE, key);
    }

    public float getFloatProperty(String key)
    {
        return (Float)JmsMessageHelper.getProperty(this.message, JMSPropertyType.FLOAT, key);                                                                            
    }

    public int getIntProperty(String key)
    {
        return (Integer)JmsMessageHelper.getProperty(this.message, JMSPropertyType.INT, key);        
    }

    public long getLongProperty(String key)
    {
        return (Long)JmsMessageHelper.getProperty(this.message, JMSPropertyType.LONG, key);
    }

    /**
     * Returns the helper's value uncast, so the caller gets whatever object type the property
     * holds.
     */
    public Object getObjectProperty(String key)
    {
        return JmsMessageHelper.getProperty(this.message, JMSPropertyType.OBJECT, key);
    }

    public short getShortProperty(String key)
    {
        return (Short)JmsMessageHelper.getProperty(this.message, JMSPropertyType.SHORT, key);
    }

    public String getStringProperty(String key)
    {
        return (String)JmsMessageHelper.getProperty(this.message, JMSPropertyType.STRING, key);
    }

    /*
    * ======================================= PRIVATE =======================================
    */

    private void loadMessageType()
    {
        this.messageType = JmsMessageHelper.getMessageType(this.message);
    }

    private void loadCorrelationId()
    {
        this.correlationId = JmsMessageHelper.getCorrelationId(this.message);
    }

    /**
     * Each subclass must fill this.headers so that its destination is non-null. Otherwise
     * getHeaders keeps calling this method.
     */
    protected abstract void loadHeaders();

    /*
     * =================== Java Object support =========================================================
     */

    @Override
    public String toString()
    {
        // Calling getMessageType and getHeaders here triggers their lazy loads, so printing the
        // accessor can query the message.
        StringBuilder msg = new StringBuilder();
        msg.append(decodeString(""));
        msg.append(decodeString("")).append(this.getMessageType());
        msg.append(decodeString(""))
                .append(this.getHeaders());
        msg.append(']');

        msg.append(']');

        String toShow = msg.toString();
        return toShow;
    }

    /**
     * Same position-keyed XOR scheme as the other helpers, with its own five keys, followed by
     * interning.
     */
    private static String decodeString(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0, max = chars.length; i < max; i++)
        {
            char key = 0;
            switch(i % 5)
            {
                case 0 : key = 88; break;
                case 1 : key = 62; break;
                case 2 : key = 94; break;
                case 3 : key = 65; break;
                default: key = 127; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
