package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.agent.util.BooleanFlag;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessagePropertyMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.PropertyMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Matches a JMS message against a MessageMatchRule.
 */
public class JmsMessageRuleMatcher implements TransactionMatcher
{
    private static Logger log = Logger.getLogger(xor(xor("")));
    

    private static final String[] MESSAGES = { 
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor("")),
        xor(xor(""))
    };

    /**
     * Checks whether a JMS exit-call matches a given rule (MessageMatchRule).
     * The method contains calls to smaller methods where each such method is
     * responsible for matching a particular aspect of the message, such as the
     * destination, destination-name, correlation-id, message content, etc.
     * (Note that a rule can contain one or more such matching constraints). At
     * the end of the call, the method returns true if the JMS exit-call (this
     * is the param "ctx") matches the given rule. (Note that even one of the
     * matching points inside the rule fail, then match-failure is reported and
     * the method returns false)
     */
    public boolean matches(TransactionContext3 ctx,
                           IMatchPointRule rule,
                           String groupName,
                           boolean userActive)
    {

        // This is a flag which is set to true once any aspect of the rule has
        // been matched and false otherwise. Its final value is the result of
        // the match when no constraint of the rule failed.
        BooleanFlag bStillGood = new BooleanFlag(false);

        JmsExitCallTracker jmsCall = (JmsExitCallTracker) ctx;
        MessageMatchRule jrule = (MessageMatchRule) rule;

        return matchMessage(jmsCall, jrule, bStillGood);

    }

    public boolean matchMessage(JmsExitCallTracker jmsCall, MessageMatchRule jrule, BooleanFlag bStillGood)
    {
        try
        {
            if (log.isDebugEnabled())
                log.debug(MESSAGES[14]);

            // Individual checks of the various rule/message properties. Each
            // one of these methods will return "true" if the property is NOT
            // configured in the rule (i.e., not opinionated about that
            // property). For those properties that ARE configured in the rule,
            // these methods check whether they match and return true or false
            // accordingly.
            if (!matchCorrelationId(jmsCall, jrule, bStillGood)) return false;
            if (!matchDestinationType(jmsCall, jrule, bStillGood)) return false;
            if (!matchDestinationName(jmsCall, jrule, bStillGood)) return false;
            if (!matchMessageProperties(jmsCall, jrule, bStillGood)) return false;
            if (!matchMessageContent(jmsCall, jrule, bStillGood)) return false;
        }
        catch (Exception ex)
        {
            if (log.isDebugEnabled())
                log.debug(MESSAGES[13]);
            return false;
        }

        if (log.isDebugEnabled())
        {
            log.debug(MESSAGES[15] + bStillGood.get());
        }
        return bStillGood.get();
    }

    private boolean matchCorrelationId(JmsExitCallTracker jmsCall, MessageMatchRule jrule, BooleanFlag bStillGood)

    {
        // ---- NOTE ----
        // If the rule doesn't specify a particular correlation-id then that
        // property is not relevant to matching - accordingly return true.
        // (Note that if rule does not contain a particular constraint, then
        // matching for that constraint will be deemed to be successful. The
        // only time that a failed match occurs due to a particular property
        // constraint in the rule is ONLY IF that property IS configured).
        // ---- NOTE ----
        if (jrule.getJmsCorrelationID() != null)
        {
            if (log.isDebugEnabled())
                log.debug(MESSAGES[0] + jrule.getJmsCorrelationID().getMatchPattern()
                          + MESSAGES[2] + jmsCall.getCorrelationId());

            if (!jrule.getJmsCorrelationID().matchString(jmsCall.getCorrelationId()))
                return false;

            bStillGood.set(true);
            if (log.isDebugEnabled())
                log.debug(MESSAGES[1] + jmsCall.getCorrelationId());

        }
        return true;
    }

    private boolean matchDestinationType(JmsExitCallTracker jmsCall, MessageMatchRule jrule, BooleanFlag bStillGood)

    {
        // ---- NOTE ----
        // If the rule doesn't specify the destination constraint, then the
        // destination type need not match - this is because of the approach
        // of rules treating all constraints as being of equal strength (unless
        // the constraints aren't present in the rule, in which case they need
        // not match).
        // So, there is no property to check if the rule does not specify
        // anything about the destination; in that case return true.
        // ---- NOTE ----
        if (jrule.getDestination() != null)
        {
            if (log.isDebugEnabled())
                log.debug(MESSAGES[12]
                          + jrule.getDestination().getDestinationType() + MESSAGES[2] +
                          jmsCall.getDestination().getDestinationType());

            if (jrule.getDestination().getDestinationType()
                    != jmsCall.getDestination().getDestinationType())
            {
                return false;
            }

            bStillGood.set(true);
            if (log.isDebugEnabled())
                log.debug(MESSAGES[11]
                          + jmsCall.getDestination().getDestinationType());
        }
        return true;
    }

    private boolean matchDestinationName(JmsExitCallTracker jmsCall, MessageMatchRule jrule, BooleanFlag bStillGood)

    {
        // ---- NOTE ----
        // If the rule doesn't specify a particular destination, then the
        // destination-name need not match - this is because of the approach
        // of rules treating all constraints as being of equal strength (unless
        // the constraints aren't present in the rule, in which case they need
        // not match).
        // So, there is one check:
        // i) does the rule specify the destination and its name?
        // If yes, then match rule's destination-name against that of the message.
        if ((jrule.getDestination() != null)
                && (jrule.getDestination().getDestinationNameData() != null))
        {
            if (log.isDebugEnabled())
                log.debug(MESSAGES[10]
                          + jrule.getDestination().getDestinationNameData() + MESSAGES[2]
                          + jmsCall.getDestination().getDestinationName());

            if (!jrule.getDestination().getDestinationNameData().matchString(jmsCall.getDestination().getDestinationName()))
                return false;

            bStillGood.set(true);
            if (log.isDebugEnabled())
                log.debug(MESSAGES[9] + jmsCall.getDestination().getDestinationName());
        }

        return true;
    }

    private boolean matchMessageProperties(JmsExitCallTracker jmsCall, MessageMatchRule jrule, BooleanFlag bStillGood)

    {
        // ---- NOTE ----
        // If the rule doesn't specify a particular message-properties, then
        // the property need not match - this is because of the approach
        // of rules treating all constraints as being of equal strength (unless
        // the constraints aren't present in the rule, in which case they need
        // not match).
        // So, there is one check:
        // i) does the rule specify the message-properties?
        // If yes, then check if the message contains the prop specified by the
        // rule.
        if (jrule.getMessageProperties() != null)
        {
            for (MessagePropertyMatchData mprop : jrule.getMessageProperties())
            {
                boolean bPropMatched = false;

                if (log.isDebugEnabled())
                    log.debug(MESSAGES[4]
                              + mprop.getMatchType()
                              + MESSAGES[6] + mprop.getName());

                switch (mprop.getMatchType())
                {
                    case CHECK_FOR_EXISTENCE:
                        if (jmsCall.hasProperty(mprop.getName()))
                        {
                            if (log.isDebugEnabled())
                                log.debug(MESSAGES[8]);

                            bPropMatched = true;
                        }
                        break;
                    case CHECK_FOR_NON_EXISTENCE:
                        if (jmsCall.hasProperty(mprop.getName()))
                        {
                            bPropMatched = true;
                        }
                        break;
                    case COMPARE_VALUE:
                        if (matchPropertyValue(mprop, jmsCall))
                        {
                            if (log.isDebugEnabled())
                                log.debug(MESSAGES[5]);

                            bPropMatched = true;
                        }
                        break;
                    default:
                        break;
                }

                if ((mprop.getMatchType() == PropertyMatchType.CHECK_FOR_EXISTENCE)
                        || (mprop.getMatchType() == PropertyMatchType.COMPARE_VALUE))
                {
                    if (!bPropMatched)
                    {
                        if (log.isDebugEnabled())
                            log.debug(MESSAGES[7]);
                        return false;
                    }
                }

                if (mprop.getMatchType() == PropertyMatchType.CHECK_FOR_NON_EXISTENCE)
                {
                    if (bPropMatched)
                    {
                        log.debug(MESSAGES[3]);

                        return false;
                    }
                }
            }
        }
        bStillGood.set(true);
        return true;
    }

    private boolean matchMessageContent(JmsExitCallTracker jmsCall, MessageMatchRule jrule, BooleanFlag bStillGood)

    {
        if (jrule.getMessageContent() != null)
        {
            if (log.isDebugEnabled())
                log.debug(MESSAGES[16]);

            if (jrule.getMessageContent().getMessageMatchType() != jmsCall.getMessageType())
                return false;
            if (jmsCall.getMessageType() == MessageType.TEXT)
            {
                TextMessageImpl textMsg = (TextMessageImpl) jmsCall;

                if (log.isDebugEnabled())
                    log.debug(MESSAGES[18]
                              + jrule.getMessageContent().getTextMessageMatchData()
                              + MESSAGES[19] + textMsg.getText());

                if (!jrule.getMessageContent().getTextMessageMatchData().matchString(textMsg.getText()))
                    return false;

                if (log.isDebugEnabled())
                    log.debug(MESSAGES[17] + textMsg.getText());

                bStillGood.set(true);
            }

            if (jmsCall.getMessageType() == MessageType.MAP)
            {
                if (!matchMapMessage(jmsCall, jrule, bStillGood))
                    return false;
            }
        }

        return true;
    }

    private boolean matchMapMessage(JmsExitCallTracker jmsCall,
                                    MessageMatchRule jrule,
                                    BooleanFlag bStillGood)
    {
        JmsMapMessage mapMsg = (JmsMapMessage) jmsCall;
        if (jrule.getMessageContent().getMapMessageMatchData() != null)
        {
            for (MessagePropertyMatchData mprop : jrule.getMessageContent().getMapMessageMatchData())
            {
                if (log.isDebugEnabled())
                    log.debug(MESSAGES[4]
                              + mprop.getMatchType());

                boolean bPropMatched = false;
                switch (mprop.getMatchType())
                {
                    case CHECK_FOR_EXISTENCE:
                        if (mapMsg.hasEntry(mprop.getName()))
                        {
                            if (log.isDebugEnabled())
                                log.debug(MESSAGES[21] + mprop.getName());

                            bPropMatched = true;
                        }
                        break;
                    case CHECK_FOR_NON_EXISTENCE:
                        if (mapMsg.hasEntry(mprop.getName()))
                        {
                            bPropMatched = true;
                        }
                        break;
                    case COMPARE_VALUE:
                        if (matchMapPropertyValue(mprop, mapMsg))
                        {
                            if (log.isDebugEnabled())
                                log.debug(MESSAGES[20] + mprop.getName());

                            bPropMatched = true;
                        }
                        break;
                    default:
                        break;
                }
                if ((mprop.getMatchType() == PropertyMatchType.CHECK_FOR_EXISTENCE)
                        || (mprop.getMatchType() == PropertyMatchType.COMPARE_VALUE))
                {
                    if (!bPropMatched)
                        return false;
                    bStillGood.set(true);
                }
                if (mprop.getMatchType() == PropertyMatchType.CHECK_FOR_NON_EXISTENCE)
                {
                    if (bPropMatched)
                        return false;
                    bStillGood.set(true);
                }
            }
        }
        return true;
    }

    private boolean matchPropertyValue(MessagePropertyMatchData prop,
                                       JmsExitCallTracker jmsCall)
    {
        boolean bMatch = false;
        String key = prop.getName();
        JMSPropertyType propType = prop.getType();
        switch (propType)
        {
            case BOOLEAN:
                boolean bVal = Boolean.parseBoolean(prop.getValue().getMatchPattern());
                bMatch = bVal == jmsCall.getBooleanProperty(key);
                break;
            case BYTE:
                Byte b = Byte.valueOf(prop.getValue().getMatchPattern());
                Byte cmpB = jmsCall.getByteProperty(key);
                bMatch = b.equals(cmpB);
                break;
            case DOUBLE:
                Double d = Double.valueOf(prop.getValue().getMatchPattern());
                Double cmpD = jmsCall.getDoubleProperty(key);
                bMatch = d.equals(cmpD);
                break;
            case FLOAT:
                Float f = Float.valueOf(prop.getValue().getMatchPattern());
                Float cmpF = jmsCall.getFloatProperty(key);
                bMatch = f.equals(cmpF);
                break;
            case INT:
                Integer i = Integer.valueOf(prop.getValue().getMatchPattern());
                Integer cmpI = jmsCall.getIntProperty(key);
                bMatch = i.equals(cmpI);
                break;
            case LONG:
                Long l = Long.valueOf(prop.getValue().getMatchPattern());
                Long cmpL = jmsCall.getLongProperty(key);
                bMatch = l.equals(cmpL);
                break;
            case STRING:
                String s = jmsCall.getStringProperty(key);
                bMatch = prop.getValue().matchString(s);
                break;
            default:
                break;
        }
        return bMatch;
    }

    private boolean matchMapPropertyValue(MessagePropertyMatchData prop,
                                          JmsMapMessage mapMsg)
    {
        boolean bMatch = false;
        String key = prop.getName();
        JMSPropertyType propType = prop.getType();
        switch (propType)
        {
            case BOOLEAN:
                boolean bVal = Boolean.parseBoolean(prop.getValue().getMatchPattern());
                bMatch = bVal == mapMsg.getBoolean(key);
                break;
            case BYTE:
                Byte b = Byte.valueOf(prop.getValue().getMatchPattern());
                Byte cmpB = mapMsg.getByte(key);
                bMatch = b.equals(cmpB);
                break;
            case DOUBLE:
                Double d = Double.valueOf(prop.getValue().getMatchPattern());
                Double cmpD = mapMsg.getDouble(key);
                bMatch = d.equals(cmpD);
                break;
            case FLOAT:
                Float f = Float.valueOf(prop.getValue().getMatchPattern());
                Float cmpF = mapMsg.getFloat(key);
                bMatch = f.equals(cmpF);
                break;
            case INT:
                Integer i = Integer.valueOf(prop.getValue().getMatchPattern());
                Integer cmpI = mapMsg.getInt(key);
                bMatch = i.equals(cmpI);
                break;
            case LONG:
                Long l = Long.valueOf(prop.getValue().getMatchPattern());
                Long cmpL = mapMsg.getLong(key);
                bMatch = l.equals(cmpL);
                break;
            case STRING:
                String s = mapMsg.getString(key);
                bMatch = prop.getValue().matchString(s);
                break;
            default:
                break;
        }
        return bMatch;
    }

    private static char[] xor(String in)
    {
        char[] data = in.toCharArray();
        if (data.length == 1)
            data[0] ^= 0x30;
        return data;
    }

    private static String xor(char[] in)
    {
        char[] data = in;
        for (int i = 0, size = data.length; i < size; i++)
        {
            data[i] ^= (i % 5 == 0 ? '%' : i % 5 == 1 ? '`' : i % 5 == 2 ? 's' : i % 5 == 3 ? '^' : '0');
        }
        return new String (data).intern();
    }
}
