/*
 * Sends a service event to the controller and reports the outcome as a boolean. sendEvent checks
 * the event and the configuration channel. It then builds a controller request from the channel's
 * host, port, machine ID and node ID plus the event's fields. handleResponse executes the request
 * and parses the reply through the kernel's request factory. failureCount is kept across calls on
 * one instance to limit repeated warnings, and it is reset whenever a reply parses.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.RequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.AgentService;
import com.fenvetra.ee.agent.commonservices.ServiceEventData;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugEventsEvent;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.rest.RestConfigException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ControllerNotifier implements AgentService
{
    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * Limits the warnings logged when a reply cannot be parsed; failureCount is compared before it
     * is incremented, so counts 0 through 4 log and later ones stay silent until a reset.
     */
    private static final int maxFailures = 5;

    private IConfigurationChannel configChannel;

    private int failureCount = 0;

    public ControllerNotifier(IConfigurationChannel configChannel)
    {
        this.configChannel = configChannel;
    }

    public boolean sendEvent(ServiceEventData event)
    {
        // Events that should not be sent report success without any request being built.
        if (!event.shouldSend())
        {
            return true; // success
        }

        // An uninitialized channel reports failure before the host or port is read.
        if (!configChannel.isInitialized() )
        {
            return false; // The agent is not initialized
        }

        if (logger.isTraceEnabled())
        {
            logger.trace(strings[2] + configChannel.getControllerHost() + strings[3] + strings[0] + configChannel.getControllerPort() + "");
        }

        // One adapter serves both request creation and reply parsing, so both log through this
        // class's logger.
        AgentLogger loggerAdapter = new LoggerAdapter(logger);

        if (AgentDebugEventSender.hasEventListeners)
        {
            AgentDebugEventSender.getInstance().onEvent(new AgentDebugEventsEvent(strings[1], event));
        }

        ControllerRequest request = AgentKernelHolder.getKernel().newControllerRequest(configChannel.getControllerHost(), configChannel.getControllerPort(), configChannel.getMachineID(), loggerAdapter);

        // setEventData is called in turn with the type, severity, summary and details, with the
        // node ID set between type and severity.
        request.setEventData(event.getEventType());

        request.setNodeId(configChannel.getNodeIDString());

        request.setEventData(event.getSeverity());
        request.setEventData(event.getSummary());
        request.setEventData(event.getDetails());

        return handleResponse(request, event, loggerAdapter );
    }

    private boolean handleResponse(ControllerRequest request, ServiceEventData event, AgentLogger loggerAdapter )
    {
        // The result is true whenever execution neither errored nor failed, even if the reply
        // could not be parsed; only an error or failure reaches the false return.
        ControllerContext context = request.execute();
        if (!context.hasError()) // request did not error
        {
            if (!context.isFailed())
            {
                try
                {
                    ControllerRequest rpb = AgentKernelHolder.getKernel().newControllerRequestFromResponse(context, loggerAdapter);
                    // A null parse result skips the reset and goes straight to the failure
                    // counter.
                    if (rpb != null)
                    {

                        // reset the failure count on success
                        failureCount = 0;

                        // If the Request Logging is configured then we log the pairs.
                        if (rpb.isRequestLoggingEnabled())
                        {
                            RequestLogger.logRequestPair(strings[8], request, rpb);
                        }

                        // With FeatureFlags.enabled false, an unsuccessful status is logged
                        // together with the event and then reported as success here.
                        if (!rpb.isSuccessful())
                        {
                            logger.warn(strings[5] + rpb.getStatusMessage());
                            logger.warn(strings[4] + event.toString());
                            if(!FeatureFlags.enabled){
                                return true;
                            }
                        }
                        
                        // With debug off this returns at once; with debug on and
                        // FeatureFlags.enabled set, control falls through to the failure counter
                        // below.
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(strings[6] + event.getEventType() + "");
                            if(!FeatureFlags.enabled){
                                return true;
                            }
                        }
                        else
                        {
                            return true;
                        }
                    }

                    // Example: at failureCount 4 the test 4 < 5 passes, a warning is logged and
                    // the count becomes 5; from then on no warning is logged while the count keeps
                    // rising.
                    if (failureCount++ < maxFailures)// prevent the log from filling up every single time
                    {
                        logger.warn(strings[7]);
                    }
                }
                catch (RestConfigException e)
                {
                    // A RestConfigException while parsing is logged with the event, and the
                    // request still counts as sent; other exceptions propagate to the caller.
                    logger.warn(strings[10] + e);
                    logger.warn(strings[4] + event.toString());
                }

                return true;
            }
        }

        // Errors the context marks as suppressed return false without a log line.
        if (!context.isWarningSuppressed())
        {
            logger.warn(strings[9] + context.getErrorMessage());
        }

        return false;
    }

    public boolean isEnabled()
    {
        // make sure the agent is both initialized and enabled
        return configChannel.isInitializedAndAgentEnabled();
    }

    /**
     * XORs each character in place with one of five keys, chosen by index modulo 5, then returns
     * the interned result; the array passed in is modified.
     */
    private static String xorDecode (char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 'i';
                    break;
                case 1:
                    chars[i] ^= '<';
                    break;
                case 2:
                    chars[i] ^= 'l';
                    break;
                case 3:
                    chars[i] ^= 's';
                    break;
                default:
                    chars[i] ^= '8';
                    break;
            }
        }
        return new String(chars).intern();
    }

    /**
     * Converts the string to a char array; a one-character input gets an extra XOR with '8' before
     * xorDecode runs.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if(chars.length == 1) {
            chars[0] ^= '8';
        }
        return chars;
    }

    /**
     * Static fields initialize in textual order, so this array is built after logger; sendEvent
     * and handleResponse read it by index, from 0 through 10.
     */
    private static final String[] strings = new String[] {
            
            xorDecode ( toXorChars ( "" ) ),
            xorDecode ( toXorChars ( "" ) ),
            xorDecode ( toXorChars ( "" ) ),
            xorDecode ( toXorChars ( "" ) ),
            xorDecode ( toXorChars ( "" ) ),
            xorDecode ( toXorChars ( "" ) ),
            xorDecode ( toXorChars ( "" ) ),
            xorDecode ( toXorChars ( "" ) ),
            xorDecode ( toXorChars ( "" ) ),
            xorDecode ( toXorChars ( "" ) ),
            xorDecode ( toXorChars ( "" ) ),
        };

}
