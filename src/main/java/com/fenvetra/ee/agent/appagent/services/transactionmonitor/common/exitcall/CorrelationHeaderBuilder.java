/*
 * Builds the outgoing correlation header for exit calls and async continuations, and parses an
 * incoming header to start a correlated transaction. The public create and build overloads all end
 * in buildCorrelationHeader, buildHeaderWithCorrelationId, buildAsyncHeader or emptyHeader; the
 * three builders write tagged values from the TransactionContext2, its EndpointInfo and its
 * ComponentEntry list into a HeaderBuilder. A HeaderSizeException thrown while building is caught
 * by the public wrappers and turned into the empty header through handleFailure. The first header
 * built for a context is stored as the name of a new EndpointInfo on that context, and later calls
 * start from that stored text. continueIncomingTransaction reads the same tags back, rebuilds the
 * component entries in parseExitCalls and registers a new transaction context with the
 * AgentContext.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTStringConverter.ConversionType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EndpointInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.StringConversionHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncCorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator.SelfServiceStatus;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deprecated builder and parser of cross-correlation headers.
 */
@Deprecated
public class CorrelationHeaderBuilder {

    /**
     * Encoded strings
     */
    private static final String[] encodedStrings = {
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		};

    /**
     * The logger name goes through the same decodeString path as the tag table above; both are
     * static initializers and run in declaration order when the class loads.
     */
    private static final Logger logger = Logger
            .getLogger(decodeString(toXorChars("")));

    /**
     * 0x33 is 51; exceedsExitCallLimit adds this same value, written there as a literal, to the
     * summed call counts before comparing with the configured maximum.
     */
    public static final int EXIT_CALL_THRESHOLD = 0x33;

    /**
     * Lazily filled by appendNodeId; it stays UNDETERMINED when resolveSelfServiceStatus fails, so
     * the lookup is tried again on the next header.
     */
    private static SelfServiceStatus selfServiceStatus = SelfServiceStatus.UNDETERMINED;

    /**
     * Determines whether or not we're a SELFSERVICE agent
     * 
     * @return the self service status
     */
    private static final SelfServiceStatus resolveSelfServiceStatus() {
        // Starting at UNDETERMINED means a failure anywhere in the configuration lookup leaves the
        // status unresolved rather than wrongly DISABLED.
        SelfServiceStatus result = SelfServiceStatus.UNDETERMINED;
        try {
            // Any null along this chain of getters raises an exception that the Throwable catch
            // below absorbs.
            boolean selfService = JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel().isSelfService();
            result = selfService ? SelfServiceStatus.ENABLED : SelfServiceStatus.DISABLED;
        } catch (Throwable t) {
            // encodedStrings[35] is used as a String.format template with the throwable as its
            // argument, and the throwable is also logged with its stack.
            logger.error(String.format(encodedStrings[35], t), t);
        }

        return result;
    }

    /**
     * Creates a header for exit call.
     */
    public static String createHeaderFromContext(TransactionContext2 transactionContext, ExitCallContext exitCall) {
        // The sequence number is not taken from the exit call; createHeader asks the context for
        // its next one.
        return createHeader(transactionContext, exitCall.getExitPointType(), exitCall.getIdentifier(),
                exitCall.isCorrelateToAgent());
    }

    public static String createHeader(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext context,
            ExitCallContext exitCall) {
        // A null context also fails the instanceof test, so null input of either kind yields the
        // empty header instead of an exception.
        if (!(context instanceof TransactionContext2) || exitCall == null) {
            return emptyHeader();
        }
        return createHeaderFromContext((TransactionContext2) context, exitCall);
    }

    public static String createHeaderWithFlags(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext context,
            TransactionExitPointType exitPointType, String identifier, int sequenceNumber, boolean start,
            boolean correlateToAgent) {
        // Null or non-TransactionContext2 contexts get the empty header; the cast below then
        // selects the TransactionContext2 overload.
        if (!(context instanceof TransactionContext2)) {
            return emptyHeader();
        }
        return createHeaderWithFlags((TransactionContext2) context, exitPointType, identifier, sequenceNumber, start,
                correlateToAgent);
    }

    public static String createHeaderWithFlags(TransactionContext2 transactionContext,
            TransactionExitPointType exitPointType, long transactionId, String requestId, boolean start,
            boolean correlateToAgent) {
        // The request ID is preferred; without one the transaction ID is used in decimal, so 42
        // becomes "42". The sequence number is fetched from the context on each call.
        return createHeaderWithFlags(transactionContext, exitPointType,
                requestId != null ? requestId : String.valueOf(transactionId),
                transactionContext.getNextSequenceNumber(), start, correlateToAgent);
    }

    public static String build(TransactionContext2 transactionContext, ExitCallContext exitCall) {
        // Without an explicit exit call, the context's current exit call is used; if that is also
        // null the empty header is returned.
        ExitCallContext call = exitCall != null ? exitCall : transactionContext.getCurrentExitCall();
        return call != null ? createHeaderFromContext(transactionContext, call) : emptyHeader();
    }

    /**
     * Header for an outgoing call of the transaction, carrying the transaction
     * id as correlation id, at the transaction's next sequence number.
     */
    public static String buildHeader(TransactionContext2 transactionContext, long transactionId) {
        // A null context gives the default (empty) header instead of failing on
        // getNextSequenceNumber.
        if (transactionContext == null) {
            return buildDefaultHeader();
        }
        // The transaction ID is boxed and passed as the correlation ID, which
        // buildHeaderWithCorrelationId writes under tag 14 in place of any local label.
        return createHeaderWithCorrelationId(transactionContext, transactionContext.getNextSequenceNumber(),
                Long.valueOf(transactionId));
    }

    /**
     * createDefaultHeader, buildDefault, buildDefaultHeader and buildWithoutContext each return
     * emptyHeader() and differ only by name.
     */
    public static String createDefaultHeader() {
        return emptyHeader();
    }

    public static String buildDefault() {
        return emptyHeader();
    }

    public static String buildDefaultHeader() {
        return emptyHeader();
    }

    public static String buildWithoutContext() {
        return emptyHeader();
    }

    public static boolean hasDisabledExitPoint(List<ComponentEntry> exitPoints) {
        // A null list means no exit points, so nothing can be disabled.
        if (exitPoints == null) {
            return false;
        }
        // The agent context is fetched once and its exit point configuration is checked for each
        // entry.
        AgentContext agentContext = TransactionMonitorService.getTransactionMonitor();
        for (ComponentEntry entry : exitPoints) {
            // Entries without an exit point type are skipped; the first entry whose type is
            // disabled ends the loop with true.
            if (entry.getExitPointType() != null
                    && agentContext.getExitPointConfig().isExitPointDisabled(entry.getExitPointType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a header for exit call. It should be called when there is no ExitCallContext yet created; E.g. on instrumentation.
     * 
     * @return Header as a String.
     */
    public static String createHeader(TransactionContext2 transactionContext, TransactionExitPointType exitPointType,
            String identifier, boolean correlateToAgent) {
        // The context supplies the next sequence number, so each call to this method uses the
        // sequence that getNextSequenceNumber returns at that moment.
        return createHeaderForSequence(transactionContext, exitPointType, identifier,
                transactionContext.getNextSequenceNumber(), correlateToAgent);
    }

    /**
     * Creates a header for exit call.
     * 
     * @param sequenceNumber
     *            the sequence number to use in the outgoing header.
     * @return Header as a String.
     */
    public static String createHeaderForSequence(TransactionContext2 transactionContext,
            TransactionExitPointType exitPointType, String identifier, int sequenceNumber, boolean correlateToAgent) {
        // Passes start as false: headers built here never mark the start of a continuation.
        return createHeaderWithFlags(transactionContext, exitPointType, identifier, sequenceNumber, false, correlateToAgent);
    }

    /**
     * Creates a header for an exit call.
     *
     * @param start - true if this will have the initial segment of a continuation request, otherwise false
     * @param correlateToAgent - indicates whether we should forcibly correlate back to the agent
     */
    public static String createHeaderWithFlags(TransactionContext2 transactionContext,
            TransactionExitPointType exitPointType, String identifier, int sequenceNumber, boolean start,
            boolean correlateToAgent) {
        // Passes forceContinuation as false, so the continuation tag at index 3 is not written by
        // this path.
        return createHeaderWithAsyncFlag(transactionContext, exitPointType, identifier, sequenceNumber, start, false,
                correlateToAgent);
    }

    /**
     * Creates a header for an exit call.
     *
     * @param start - true if this will have the initial segment of a continuation request, otherwise false
     * @param forceContinuation - true if we are building a header for a continuation model over a service endpoint
     * @param correlateToAgent - indicates whether we should forcibly correlate back to the agent
     * @return the header string
     */
    public static String createHeaderWithAsyncFlag(TransactionContext2 transactionContext,
            TransactionExitPointType exitPointType, String identifier, int sequenceNumber, boolean start,
            boolean forceContinuation, boolean correlateToAgent) {
        try {
            // Positionally, the exit point type's name from EnumUtil.nameOf is passed as uniqueID
            // and the identifier as callerSuffix; the configuration channel and this component's
            // ID come from TransactionMonitorService.
            return buildCorrelationHeader(transactionContext, exitPointType,
                    com.fenvetra.ee.util.EnumUtil.nameOf(exitPointType, exitPointType), identifier,
                    sequenceNumber, start, forceContinuation, correlateToAgent,
                    TransactionMonitorService.getTransactionMonitor().getConfigurationChannel(),
                    TransactionMonitorService.getComponentIdString());
        } catch (HeaderSizeException e) {
            // An oversized header is logged by handleExitFailure with the context's description
            // and replaced by the empty header.
            return handleExitFailure(e, transactionContext);
        }
    }

    /**
     * Creates a header and allows to set a caller suffix for outgoing calls.
     */
    public static String createHeaderWithSuffix(TransactionContext2 transactionContext, TransactionExitPointType exitType,
            String uniqueID, String callerSuffix, int nextSequenceNum, boolean isStartingASync, boolean correlateToAgent) {
        // Same as createHeaderWithCorrelation with forceContinuation false; the suffix reaches
        // buildCorrelationHeader as callerSuffix.
        return createHeaderWithCorrelation(transactionContext, exitType, uniqueID, callerSuffix, nextSequenceNum, isStartingASync, false,
                correlateToAgent);
    }

    /**
     * Creates a header for the supported exit types. Also allows to set a caller suffix for outgoing calls.
     * 
     * @return the header string
     */
    public static String createHeaderWithCorrelation(TransactionContext2 transactionContext,
            TransactionExitPointType exitPointType,
            String uniqueID,
            String callerSuffix,
            int sequenceNumber,
            boolean start,
            boolean forceContinuation,
            boolean correlateToAgent) {
        try {
            // Unlike createHeaderWithAsyncFlag, the caller's uniqueID and callerSuffix are passed
            // through unchanged.
            return buildCorrelationHeader(transactionContext, exitPointType, uniqueID, callerSuffix, sequenceNumber,
                    start, forceContinuation, correlateToAgent,
                    TransactionMonitorService.getTransactionMonitor().getConfigurationChannel(),
                    TransactionMonitorService.getComponentIdString());
        } catch (HeaderSizeException e) {
            return handleExitFailure(e, transactionContext);
        }
    }

    /**
     * Builds the correlation header
     */
    protected static String buildCorrelationHeader(TransactionContext2 transactionContext,
            TransactionExitPointType exitPointType,
            String uniqueID,
            String callerSuffix,
            int sequenceNumber,
            boolean isStartingAsync,
            boolean forceContinuation,
            boolean correlateToAgent,
            IConfigurationChannel configurationChannel,
            String lastComponentId) throws HeaderSizeException {

        // Read once up front so both branches below write the same correlating flag under tag 23.
        boolean isCorrelating = transactionContext.isCorrelating();

        // Create the empty header when correlation is disabled for the current exit call
        if (transactionContext.getExitCallContext() != null
                && transactionContext.getExitCallContext().isCorrelationDisabled()) {
            return CorrelationHeaderBuilder.emptyHeader();
        }

        if (correlateToAgent && !callerSuffix.startsWith("")) {
            callerSuffix = "" + callerSuffix;
        }

        // A non-null endpoint means an earlier header for this context stored its base text as the
        // endpoint name, so only the per-call tags are added here.
        EndpointInfo endpoint = transactionContext.getEndpointInfo();
        if (endpoint != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[56] + endpoint.toString());
            }

            // we should already have built up the base header value for our transaction
            StringBuilder base = new StringBuilder(128);

            // The stored base already holds the application, controller, BT and sequence-ID tags;
            // the HeaderBuilder continues from this text.
            base.append(endpoint.getName());

            HeaderBuilder bitFlags = new HeaderBuilder(base);

            // Tag 3 receives the value at encodedStrings[59]; continueIncomingTransaction and
            // parseExitCalls read tag 3 as a boolean to decide whether the call is async.
            if (forceContinuation) {
                bitFlags.put(encodedStrings[3], encodedStrings[59]);

            }

            // Write in the sequence for our exit call
            bitFlags.put(encodedStrings[31], formatSequenceNumber(transactionContext, sequenceNumber));
            // Tag 62 carries the current exit call's sequence number, or an empty value when there
            // is no exit call context.
            bitFlags.put(encodedStrings[62], getParentSequence(transactionContext));


            // The snapshot flag is added only if the stored endpoint was not enabled when first
            // built, the context now has snapshots on, and they have not been propagated yet.
            if (!endpoint.isEnabled() && transactionContext.isSnapshotEnabled()
                    && !transactionContext.isSnapshotPropagated()) {
                bitFlags.put(encodedStrings[6], Boolean.TRUE.toString());
            }

            // Indicate that we're responding to a correlation request
            if (isCorrelating) {
                // The receiving side reads tag 23 and, when it equals "true", marks its new
                // transaction as continued.
                bitFlags.put(encodedStrings[23], Boolean.TRUE.toString());
            }

            // add the tail of our upstream correlation information
            appendSegmentValues(exitPointType,
                    uniqueID,
                    callerSuffix,
                    endpoint.getHeaders(),
                    endpoint.getType(),
                    endpoint.getHost(),
                    endpoint.getPort(),
                    endpoint.getPath(),
                    bitFlags,
                    isStartingAsync,
                    endpoint.getLabel());

            if (logger.isDebugEnabled()) {
                // build() is called here only to produce the debug text; the returned header is
                // built again below.
                logger.debug(encodedStrings[43] + bitFlags.build() + "");
            }

            // if the transaction context is continuing off of an async exit call...
            addCorrelationTail(transactionContext, bitFlags);
            return bitFlags.build();

        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[57]);
            }

            // First header for this context: every tag is written from scratch.
            HeaderBuilder bitFlags = new HeaderBuilder();

            // We'll always have these
            String myApp = configurationChannel.getApplicationID();

            // The application ID comes first; the receiver compares it against its own to decide
            // between correlation and a cross-app breadcrumb.
            bitFlags.put(encodedStrings[22], myApp);

            // Append the controller account ID and controller ID
            appendControllerIdentity(bitFlags);
            
            // append the node identifier
            appendNodeId(bitFlags);
            
            
            // Tag 25 carries the XBT ID unless the context suppresses it.
            if (!transactionContext.isXbtIdSuppressed() && transactionContext.getXbtId() != null) {
                if(logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[49] + transactionContext.getXbtId());
                }

                bitFlags.put(encodedStrings[25], String.valueOf(transactionContext.getXbtId()));
            }

            BusinessTransaction2 bussTrans = transactionContext.getBusinessTransaction();
            // Only a registered BT gets a new EndpointInfo stored on the context; from then on,
            // calls take the stored-base branch above.
            if (bussTrans != null && bussTrans.isRegistered()) {
                // create a new EndpointInfo for this exit call
                endpoint = new EndpointInfo();
                transactionContext.setEndpointInfo(endpoint);

                // Get the ID from the BT
                String bussId = StringConversionHelper.convertToString(bussTrans, ConversionType.ID);

                // Tag 18 holds the BT ID; the receiver splits it as a list into business IDs.
                bitFlags.put(encodedStrings[18], bussId);

                // A snapshot sequence is passed down to the outbound agent so the snapshots can be matched up.
                if (transactionContext.isSnapshotSequence()) {
                    // A snapshot sequence and a plain snapshot are exclusive here; the sequence
                    // case writes tag 61 and leaves the endpoint disabled.
                    if (logger.isDebugEnabled()) {
                        logger.debug(encodedStrings[55] + transactionContext.toString());
                    }

                    bitFlags.put(encodedStrings[61], Boolean.TRUE.toString());
                }
                else if (transactionContext.isSnapshotEnabled()) {
                    // we'll only be here if its not a snapshot SEQUENCE
                    bitFlags.put(encodedStrings[6], Boolean.TRUE.toString());
                    endpoint.enable();
                }

                if (transactionContext.isDiagnosticEnabled()) {
                    bitFlags.put(encodedStrings[60], Boolean.TRUE.toString());
                }

                // Append the sequenceId
                bitFlags.put(encodedStrings[4], transactionContext.getSequenceId());

                // Update the endpoint name
                endpoint.setName(bitFlags.build());

                // Write in the sequence for our exit call
                bitFlags.put(encodedStrings[31], formatSequenceNumber(transactionContext, sequenceNumber));
            }
            else {
                // An unregistered BT is described by its name, component, type and match criteria
                if (bussTrans != null && !bussTrans.isRegistered()) {
                    // A BT that exists but is not registered is described by five tags so the
                    // receiver can create a matching transaction.
                    appendBusinessTransactionInfo(bitFlags, bussTrans);
                }

                // For an unregistered or absent BT, the sequence-ID and sequence tags are written
                // only when snapshots are on.
                if (transactionContext.isSnapshotEnabled()) {
                    bitFlags.put(encodedStrings[4], transactionContext.getSequenceId());
                    bitFlags.put(encodedStrings[6], Boolean.TRUE.toString());
                    bitFlags.put(encodedStrings[31], formatSequenceNumber(transactionContext, sequenceNumber));
                }
            }

            if (forceContinuation) {
                // Same continuation marker as in the stored-base branch.
                bitFlags.put(encodedStrings[3], encodedStrings[59]);
            }

            // Written in both branches, possibly empty, so the tag is present on every header
            // built here.
            bitFlags.put(encodedStrings[62], getParentSequence(transactionContext));

            // Append the correlation values
            appendCorrelationDetails(transactionContext, bitFlags, exitPointType, uniqueID, callerSuffix, endpoint, isStartingAsync, lastComponentId);
            
            // Indicate that we're responding to a correlation request
            if (isCorrelating) {
                bitFlags.put(encodedStrings[23], Boolean.TRUE.toString());
            }

            // if the transaction context is continuing off of an async exit call...
            addCorrelationTail(transactionContext, bitFlags);

            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[58] + (endpoint != null ? endpoint.toString() : null));
                // build() here is only for the debug message.
                logger.debug(encodedStrings[51] + bitFlags.build() + "");
            }

            return bitFlags.build();
        }
    }

    /**
     * A null exit call yields the empty header.
     */
    public static String addCorrelationTail(TransactionContext2 transactionContext, ExitCallContext exitCall) {
        return exitCall != null ? createHeaderFromContext(transactionContext, exitCall) : emptyHeader();
    }

    public static String addCorrelationTail(TransactionContext2 transactionContext, boolean supportsCorrelation) {
        // When correlation is not supported, the empty header is returned without consulting the
        // context.
        return supportsCorrelation ? build(transactionContext, null) : emptyHeader();
    }

    /**
     * If the transaction continues off of an active async context that has no tail yet, marks it in the header
     */
    private static void addCorrelationTail(TransactionContext2 context, HeaderBuilder header) throws HeaderSizeException {
        // Tag 30 is written only when an async context exists whose transaction context is active
        // and has no tail created yet; the receiver turns it into setAsyncTailEnabled.
        AsyncCorrelationContext asyncContext = context.getAsyncCorrelationContext();
        if (asyncContext != null) {
            TransactionContext3 tail = asyncContext.getTransactionContext();

            if (tail != null && tail.isActive() && !tail.isTailCreated()) {
                header.put(encodedStrings[30], Boolean.TRUE.toString());
            }
        }

    }

    /**
     * appends an attribute for the account and controller, not the same as the app ID.
     */
    private static void appendControllerIdentity(HeaderBuilder headerToAppend) throws HeaderSizeException {
        // A null channel adds nothing; each GUID is added only when present, controller under tag
        // 8 and account under tag 29.
        IConfigurationChannel channel = TransactionMonitorService.getTransactionMonitor().getConfigurationChannel();

        if (channel != null) {
            String id = channel.getControllerGUID();
            if (id != null) {
                headerToAppend.put(encodedStrings[8], id);
            }
            
            id = channel.getAccountGUID();
            if (id != null) {
                headerToAppend.put(encodedStrings[29], id);
            }

        }
    }
    
    /**
     * We only add this attributes when run as a SELFSERVICE agent
     */
    private static void appendNodeId(HeaderBuilder headerToAppend) throws HeaderSizeException {
        
        // The status is resolved on first use and kept; only ENABLED adds the node tag.
        if (selfServiceStatus == SelfServiceStatus.UNDETERMINED) {
            selfServiceStatus = resolveSelfServiceStatus();
        }
        
        if (selfServiceStatus == SelfServiceStatus.ENABLED) {
            IConfigurationChannel channel = TransactionMonitorService.getTransactionMonitor().getConfigurationChannel();

            if (channel != null) {
                // Tag 36 gets the node ID when the channel and the ID are both non-null.
                String id = channel.getNodeIDString();
                if (id != null) {
                    headerToAppend.put(encodedStrings[36], id);
                }
            }
        }
    }

    /**
     * Gives us the parent sequence number if there is an exit call context on the tx context.
     * If the exit call is null, we return an empty string.
     */
    private static String getParentSequence (TransactionContext2 context) {
        // Defaults to an empty string so callers can put the tag unconditionally.
        String parentSequence = "";

        ExitCallContext parentCall = context.getExitCallContext();
        if (parentCall != null) {
            parentSequence = String.valueOf(parentCall.getSequenceNumber());
        }

        return parentSequence;
    }

    /**
     * Appends the Business Transaction information into the header.
     */
    private static void appendBusinessTransactionInfo(HeaderBuilder headerToAppend, BusinessTransaction2 bussTrans) throws HeaderSizeException {
        // Get all the info from the BT
        String bussName = StringConversionHelper.convertToString(bussTrans, ConversionType.NAME);
        String bussComponent = StringConversionHelper.convertToString(bussTrans, ConversionType.COMPONENT);
        String bussType = StringConversionHelper.convertToString(bussTrans, ConversionType.TYPE);
        String bussMatchCriteria = StringConversionHelper.convertToString(bussTrans, ConversionType.MATCH_CRITERIA_TYPE);
        String bussMatchCritValue = StringConversionHelper.convertToString(bussTrans, ConversionType.MATCH_CRITERIA_VALUE);

        // Names go to tag 19, component to tag 1, type to tag 21, match criteria type to tag 28
        // and match value to tag 11.
        headerToAppend.put(encodedStrings[19], bussName);
        headerToAppend.put(encodedStrings[1], bussComponent);
        headerToAppend.put(encodedStrings[21], bussType);
        headerToAppend.put(encodedStrings[28], bussMatchCriteria);
        headerToAppend.put(encodedStrings[11], bussMatchCritValue);
    }

    /**
     * Turns the context's component entries into four comma-joined lists, writes the traceback
     * labels, stores the lists on the endpoint, and hands everything to appendSegmentValues to add
     * this call's own segment.
     */
    private static void appendCorrelationDetails(TransactionContext2 context,
            HeaderBuilder headerToAppend,
            TransactionExitPointType exitPointType,
            String entryComponentName,
            String entryComponentId,
            EndpointInfo endpointInfo,
            boolean forceCorrelation,
            String terminalComponentId) throws HeaderSizeException {

        List<ComponentEntry> activeComponents = context.getComponentEntries();
        List<String> componentIds;
        List<String> exitPointValues;
        List<String> exitPointDisplayNames;
        List<String> componentNames;
        Map<Integer, String> tracebacks = null;
        String correlationLabel = null;

        // clientSize is only the initial capacity: 1, or the entry count plus 1 when the context
        // has upstream components.
        int clientSize = 1;
        if (context.hasUpstreamComponents()) {
            clientSize = activeComponents.size() + 1;
        }

        componentNames = new ArrayList<String>(clientSize);
        exitPointDisplayNames = new ArrayList<String>(clientSize);
        exitPointValues = new ArrayList<String>(clientSize);
        componentIds = new ArrayList<String>(clientSize);

        //add in the other components, if any are right here
        if (context.getComponentEntries() != null) {

            for (int i = 0; i < context.getComponentEntries().size(); i++) {
                ComponentEntry component = context.getComponentEntries().get(i);
                
                // a local correlation entry only carries the label
                if (component.isLocalCorrelation()) {
                    correlationLabel = component.getCorrelationLabel();
                    continue;
                }

                componentNames.add(component.getComponentName());

                // The exit type name becomes the display name for this segment.
                String exitType = com.fenvetra.ee.util.EnumUtil.nameOf(component.getExitPointType(),
                        component.getExitPointType());

                exitPointDisplayNames.add(exitType);

                String exitValue = component.getExitPointValue();
                // Falling back to the type name keeps the value list the same length as the other
                // lists.
                if (exitValue == null) {
                    exitValue = exitType;
                }

                exitPointValues.add(exitValue);

                componentIds.add(component.getComponentId());

                // The traceback key is the entry's position counted from 1 over the full entry
                // list, local correlation entries included.
                if (component.getCorrelationLabel() != null) {
                    if (tracebacks == null) {
                        tracebacks = new HashMap<Integer, String>(4);
                    }
                    tracebacks.put(i + 1, component.getCorrelationLabel());
                }
            }
        }

        // Only the name list gets the terminal component ID. With no entries, names becomes
        // [terminal], and appendSegmentValues then appends this call's type, uniqueID and suffix
        // to the other three, giving four lists of one element each.
        componentNames.add(terminalComponentId);

        // now let's make our comma separated strings:
        String encodedCompNames = com.fenvetra.ee.util.string.JoinUtil.join(componentNames, ',');
        String encodedExitDisps = com.fenvetra.ee.util.string.JoinUtil.join(exitPointDisplayNames, ',');
        String encodedExitVals = com.fenvetra.ee.util.string.JoinUtil.join(exitPointValues, ',');
        String encodedCompIds = com.fenvetra.ee.util.string.JoinUtil.join(componentIds, ',');

        // Write in the traceback values first
        if ((tracebacks != null && !tracebacks.isEmpty()) || correlationLabel != null) {
            String encodedTracebacks = CorrelationParser.encodeSegments(tracebacks, exitPointDisplayNames.size() + 1, correlationLabel);
            headerToAppend.put(encodedStrings[0], encodedTracebacks);
            
            //update the label in the processing context
            if (null != endpointInfo) {
                // The encoded tracebacks are kept as the endpoint label, which later stored-base
                // calls pass back as correlationLabel.
                endpointInfo.setLabel(encodedTracebacks);
            }
        }

        // update the endpoint contents no matter what...
        if (endpointInfo != null) {
            endpointInfo.setHeaders(componentNames, encodedCompNames);
            endpointInfo.setHost(encodedExitDisps);
            endpointInfo.setPort(encodedExitVals);
            endpointInfo.setPath(encodedCompIds);
        }

        // in any case, we'll append the correlation stuff
        appendSegmentValues(exitPointType, entryComponentName, entryComponentId, componentNames, encodedCompNames, encodedExitDisps, encodedExitVals, encodedCompIds,
                headerToAppend, forceCorrelation, null != endpointInfo ? endpointInfo.getLabel() : null);

    }

    /**
     * Writes the four list tags, names under 42, exit type names under 48, exit values under 47
     * and component IDs under 44, appending this exit call as the newest segment unless it is
     * already present.
     */
    private static void appendSegmentValues(TransactionExitPointType exitPointType,
            String entryComponentName,
            String entryComponentId,
            List<String> activeComponents,
            String encodedCompNamesWithHeader,
            String encodedCompDisplayNamesWithHeader,
            String encodedExitValuesWithHeader,
            String encodedCompIdsWithHeader,
            HeaderBuilder headerToAppend,
            boolean forceCorrelation,
            String correlationLabel) throws HeaderSizeException {
        // get the last entry
        String middle = activeComponents.get(activeComponents.size() - 1);
        String lookingFor = com.fenvetra.ee.util.EnumUtil.nameOf(exitPointType, exitPointType);

        // When forceCorrelation is set and the last name, the last exit type name and the last
        // component ID already match this exit call, the lists are written without appending it
        // again.
        if (forceCorrelation && middle.equals(entryComponentId)
                && encodedCompDisplayNamesWithHeader.endsWith(lookingFor) && encodedCompIdsWithHeader.endsWith(entryComponentId)) {

            // strip off the trailing component names
            String headStrip = com.fenvetra.ee.util.string.JoinUtil.joinRange(activeComponents, 0, activeComponents.size() - 2, ',');

            headerToAppend.put(encodedStrings[42], headStrip);
            headerToAppend.put(encodedStrings[48], encodedCompDisplayNamesWithHeader);
            headerToAppend.put(encodedStrings[47], encodedExitValuesWithHeader);
            headerToAppend.put(encodedStrings[44], encodedCompIdsWithHeader);

            return;
        }

        // We have room, let's just toss it on the header end
        headerToAppend.put(encodedStrings[42], encodedCompNamesWithHeader);

        StringBuilder displayNames = new StringBuilder(encodedCompDisplayNamesWithHeader);
        if (displayNames.length() > 0) {
            displayNames.append(',');
        }
        displayNames.append(lookingFor);

        headerToAppend.put(encodedStrings[48], displayNames);

        StringBuilder exitValues = new StringBuilder(encodedExitValuesWithHeader);
        if (exitValues.length() > 0) {
            exitValues.append(',');
        }
        // The exit value list receives entryComponentName and the ID list receives
        // entryComponentId, matching the positional arguments of the caller.
        exitValues.append(entryComponentName);

        headerToAppend.put(encodedStrings[47], exitValues);

        StringBuilder componentIds = new StringBuilder(encodedCompIdsWithHeader);
        if (componentIds.length() > 0) {
            componentIds.append(',');
        }
        componentIds.append(entryComponentId);

        headerToAppend.put(encodedStrings[44], componentIds);

        // update the correlation label if there is one.
        if (com.fenvetra.ee.util.string.StringUtil.isNotEmpty(correlationLabel)) {
            headerToAppend.put(encodedStrings[0], correlationLabel);
        }
    }

    /**
     * Prefixes the sequence number with the context's sequence prefix, if any
     */
    public static String formatSequenceNumber (TransactionContext2 context, int sequenceNumber) {
        // With no prefix the result is the bare number, so 7 gives "7"; otherwise the number is
        // concatenated after the prefix.
        String formattedSequence = context.getSequencePrefix();

        if (formattedSequence == null) {
            formattedSequence = String.valueOf(sequenceNumber);
        }
        else {
            formattedSequence += "" + sequenceNumber;
        }

        return formattedSequence;
    }

    /**
     * Every fallback path in this class returns this value, encodedStrings[38].
     */
    public static String emptyHeader() {
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[37]);
        }
        return encodedStrings[38];
    }

    /**
     * Creates the async continuation header for sending across the wire
     */
    public static String createAsyncHeader(AsyncCorrelationContext contextToEncode) {

        try {
            // Size failures are logged through handleAsyncFailure with the async context's
            // description.
            return buildAsyncHeader(contextToEncode);
        } catch (HeaderSizeException e) {
            // An oversized async header is replaced by the empty header.
            return handleAsyncFailure(e, contextToEncode);
        }
    }

    /**
     * Builds an async continuation header from the AsyncCorrelationContext alone: application ID,
     * BT ID, snapshot flag, sequence ID, sequence, the component lists and the optional XBT ID.
     */
    private static String buildAsyncHeader(AsyncCorrelationContext contextToEncode) throws HeaderSizeException {
        // We'll always have these
        StringBuilder base = new StringBuilder();
        HeaderBuilder header = new HeaderBuilder(base);

        // No null check here: the configuration channel is expected to be present when an async
        // header is built.
        String myApp = TransactionMonitorService.getTransactionMonitor().getConfigurationChannel().getApplicationID();
        header.put(encodedStrings[22], myApp);

        // now write in the bussId from the BT
        header.put(encodedStrings[18], String.valueOf(contextToEncode.getBusinessTransactionId()));

        // The snapshot tag is always written, with an explicit "false" when snapshots are off, so
        // the receiver's parseBooleanSafely reads false.
        if (contextToEncode.isSnapshotEnabled()) {
            header.put(encodedStrings[6], Boolean.TRUE.toString());
        }
        else {
            // we don't want any snapshots
            header.put(encodedStrings[6], Boolean.FALSE.toString());
        }

        // the sequence number already provided...
        header.put(encodedStrings[4], contextToEncode.getSequenceId());

        // The sequence is taken as already formatted from the async context, with no prefix added.
        header.put(encodedStrings[31], contextToEncode.getSequence());

        List<ComponentEntry> activeComponents = contextToEncode.getComponentEntries();
        int clientSize = activeComponents.size();
        List<String> componentNames = new ArrayList<String>(clientSize);
        List<String> exitPointValues = new ArrayList<String>(clientSize);
        List<String> componentIds = new ArrayList<String>(clientSize);
        Map<Integer, String> tracebacks = null;

        // go through our context and assemble the lists
        for (int i = 0; i < activeComponents.size(); i++) {
            ComponentEntry compEntry = activeComponents.get(i);
            // A local correlation entry becomes a segment naming this component with the
            // CUSTOM_ASYNC exit type, so every entry yields one element in each list.
            if (compEntry.isLocalCorrelation()) {
                // a local correlation entry: we add self, and the custom async name
                componentNames.add(TransactionMonitorService.getComponentIdString());

                String exitType = com.fenvetra.ee.util.EnumUtil.stringOf(TransactionExitPointType.CUSTOM_ASYNC,
                        TransactionExitPointType.CUSTOM_ASYNC);
                exitPointValues.add(exitType);

                componentIds.add(TransactionMonitorService.getComponentIdString());
            }
            else {
                componentNames.add(compEntry.getComponentName());

                String exitType = com.fenvetra.ee.util.EnumUtil.nameOf(compEntry.getExitPointType(),
                        compEntry.getExitPointType());

                exitPointValues.add(exitType);

                componentIds.add(compEntry.getComponentId());
            }
            // now let's do the traceback
            if (compEntry.getCorrelationLabel() != null) {
                if (tracebacks == null) {
                    tracebacks = new HashMap<Integer, String>(4);
                }
                tracebacks.put(i + 1, compEntry.getCorrelationLabel());
            }
        }

        // now let's make our comma separated strings:
        String encodedCompNames = com.fenvetra.ee.util.string.JoinUtil.join(componentNames, ',');
        String encodeExitVals = com.fenvetra.ee.util.string.JoinUtil.join(exitPointValues, ',');
        String encodedCompIds = com.fenvetra.ee.util.string.JoinUtil.join(componentIds, ',');
        
        if (tracebacks != null && !tracebacks.isEmpty()) {
            // The segment count passed is the number of exit values plus one, with no separate
            // local label.
            String encodedTracebacks = CorrelationParser.encodeSegments(tracebacks, exitPointValues.size() + 1, null);
            header.put(encodedStrings[0], encodedTracebacks);
        }
        // Only three list tags are written: tag 48 gets the exit type names and tag 47 is left
        // out, so parseExitCalls on the receiver copies tag 48 into its display-name list.
        header.put(encodedStrings[42], encodedCompNames);
        header.put(encodedStrings[48], encodeExitVals);
        header.put(encodedStrings[44], encodedCompIds);

        // And now, we optionally tack on the XBT ID
        if (contextToEncode.getXbtId() != null) {
            header.put(encodedStrings[25], contextToEncode.getXbtId());
        }

        return header.build();
    }

    /**
     * Creates a header for the given sequence, carrying the correlation ID if there is one.
     */
    public static String createHeaderWithCorrelationId(TransactionContext2 transactionContext, int sequenceNumber,
            Long correlationId) {
        try {
            // Same pattern as the exit call wrappers: a size failure ends in the empty header.
            return buildHeaderWithCorrelationId(transactionContext, sequenceNumber, correlationId);
        } catch (HeaderSizeException e) {
            return handleExitFailure(e, transactionContext);
        }
    }

    private static String handleAsyncFailure(HeaderSizeException e, AsyncCorrelationContext context) {
        // The async context's toString is used as the description in the log message.
        return handleFailure(e, context.toString());
    }

    private static String handleExitFailure(HeaderSizeException e, TransactionContext2 context) {
        // The transaction context's toString is used as the description in the log message.
        return handleFailure(e, context.toString());
    }

    /**
     * Logs the failure (as a warning only the first time) and falls back to the empty header
     */
    private static String handleFailure(HeaderSizeException e, String description) {
        // The first failure for this agent context is logged as a warning and the flag is set;
        // later failures are logged only at debug level.
        AgentContext agentContext = TransactionMonitorService.getTransactionMonitor();
        if (!agentContext.isHeaderSizeWarningLogged()) {
            String message = formatFailureMessage(e, agentContext.getMaxHeaderSize(), description);
            logger.warn(message);
            agentContext.markHeaderSizeWarningLogged();
            return emptyHeader();
        }
        if (logger.isDebugEnabled()) {
            String message = formatFailureMessage(e, agentContext.getMaxHeaderSize(), description);
            logger.debug(message);
        }
        return emptyHeader();
    }

    private static String formatFailureMessage(HeaderSizeException e, int maxHeaderSize, String description) {
        // Template 54 receives the rejected header, its length, the configured maximum, the reason
        // and the context description.
        String header = e.getHeader();
        return String.format(encodedStrings[54], header, Integer.valueOf(header.length()),
                Integer.valueOf(maxHeaderSize), e.getReason(), description);
    }

    /**
     * Builds a header that carries a correlation label under tag 14, either from the caller's
     * correlation ID or from a trailing local correlation entry, using the stored endpoint base
     * when one exists.
     */
    private static String buildHeaderWithCorrelationId(TransactionContext2 transactionContext, int sequenceNumber,
            Long correlationId) throws HeaderSizeException {
        boolean isCorrelating = transactionContext.isCorrelating();
        EndpointInfo endpoint = transactionContext.getEndpointInfo();
        // The sequence is formatted once and used by both branches.
        String sequence = formatSequenceNumber(transactionContext, sequenceNumber);
        if (endpoint != null) {
            StringBuilder base = new StringBuilder(128);
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[45] + endpoint.toString() + encodedStrings[41]
                        + transactionContext.toString() + encodedStrings[46]
                        + (endpoint.getName() != null ? endpoint.getName() : encodedStrings[50]));
            }
            // The stored base is reused, as in buildCorrelationHeader, and the sequence is
            // appended after it.
            base.append(endpoint.getName());
            HeaderBuilder header = new HeaderBuilder(base);
            header.put(encodedStrings[31], sequence);
            // Same snapshot rule as the stored-base branch of buildCorrelationHeader.
            if (!endpoint.isEnabled() && transactionContext.isSnapshotEnabled()
                    && !transactionContext.isSnapshotPropagated()) {
                header.put(encodedStrings[6], Boolean.TRUE.toString());
            }
            if (isCorrelating) {
                header.put(encodedStrings[23], Boolean.TRUE.toString());
            }

            // the label of a trailing local correlation entry, unless a correlation ID was given
            String correlationLabel = null;
            List<ComponentEntry> activeComponents = transactionContext.getComponentEntries();
            if (!activeComponents.isEmpty()) {
                ComponentEntry lastEntry = activeComponents.get(activeComponents.size() - 1);
                if (lastEntry.isLocalCorrelation()) {
                    correlationLabel = lastEntry.getCorrelationLabel();
                }
            }
            if (null != correlationId) {
                correlationLabel = String.valueOf(correlationId);
            }
            if (null != correlationLabel) {
                header.put(encodedStrings[14], correlationLabel);
            }
            // Unlike the stored-base branch of buildCorrelationHeader, this branch adds controller
            // identity and node ID on every call.
            appendControllerIdentity(header);
            appendNodeId(header);
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[43] + header.build() + "");
            }
            return header.build();
        }

        // First header for this context: an EndpointInfo is created regardless of whether the BT
        // is registered, and no node ID tag is written in this branch.
        HeaderBuilder header = new HeaderBuilder();
        String myApp = TransactionMonitorService.getTransactionMonitor().getConfigurationChannel().getApplicationID();
        header.put(encodedStrings[22], myApp);
        appendControllerIdentity(header);
        BusinessTransaction2 bussTrans = transactionContext.getBusinessTransaction();
        EndpointInfo newEndpoint = new EndpointInfo();
        transactionContext.setEndpointInfo(newEndpoint);
        String bussId = StringConversionHelper.convertToString(bussTrans, ConversionType.ID);
        header.put(encodedStrings[18], bussId);
        if (transactionContext.isSnapshotEnabled()) {
            header.put(encodedStrings[6], Boolean.TRUE.toString());
            newEndpoint.enable();
        }
        header.put(encodedStrings[4], transactionContext.getSequenceId());
        if (transactionContext.getXbtId() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[49] + transactionContext.getXbtId());
            }
            header.put(encodedStrings[25], String.valueOf(transactionContext.getXbtId()));
        }
        // The base text is stored before the sequence tag, so later calls append their own
        // sequence to it.
        newEndpoint.setName(header.build());
        header.put(encodedStrings[31], sequence);

        String correlationLabel = null;
        // The lists are built as in appendCorrelationDetails, but no terminal component or current
        // segment is added, so the four lists have equal length and are written directly.
        if (!transactionContext.getComponentEntries().isEmpty()) {
            List<String> componentNames = new ArrayList<String>(2);
            List<String> exitPointDisplayNames = new ArrayList<String>(2);
            List<String> exitPointValues = new ArrayList<String>(2);
            List<String> componentIds = new ArrayList<String>(2);
            Map<Integer, String> tracebacks = null;
            for (int i = 0; i < transactionContext.getComponentEntries().size(); i++) {
                ComponentEntry component = transactionContext.getComponentEntries().get(i);

                // a local correlation entry only carries the label
                if (component.isLocalCorrelation()) {
                    // A local correlation entry contributes only its label; the last one seen
                    // wins.
                    correlationLabel = component.getCorrelationLabel();
                    continue;
                }

                componentNames.add(component.getComponentName());
                String exitType = com.fenvetra.ee.util.EnumUtil.nameOf(component.getExitPointType(),
                        component.getExitPointType());
                exitPointDisplayNames.add(exitType);
                String exitValue = component.getExitPointValue();
                if (exitValue == null) {
                    exitValue = exitType;
                }
                exitPointValues.add(exitValue);
                componentIds.add(component.getComponentId());
                if (component.getCorrelationLabel() != null) {
                    if (tracebacks == null) {
                        tracebacks = new HashMap<Integer, String>(4);
                    }
                    // Traceback keys count positions from 1 over all entries, local ones included.
                    tracebacks.put(i + 1, component.getCorrelationLabel());
                }
            }
            String encodedCompNames = com.fenvetra.ee.util.string.JoinUtil.join(componentNames, ',');
            String encodedExitDisps = com.fenvetra.ee.util.string.JoinUtil.join(exitPointDisplayNames, ',');
            String encodedExitVals = com.fenvetra.ee.util.string.JoinUtil.join(exitPointValues, ',');
            String encodedCompIds = com.fenvetra.ee.util.string.JoinUtil.join(componentIds, ',');
            header.put(encodedStrings[42], encodedCompNames);
            header.put(encodedStrings[48], encodedExitDisps);
            header.put(encodedStrings[47], encodedExitVals);
            header.put(encodedStrings[44], encodedCompIds);
            if (tracebacks != null && !tracebacks.isEmpty()) {
                String encodedTracebacks = CorrelationParser.encodeSegments(tracebacks,
                        exitPointDisplayNames.size() + 1, null);
                // The traceback count passed is the display-name count plus one.
                header.put(encodedStrings[0], encodedTracebacks);
            }
            // The lists are stored on the new endpoint in the same fields the other builder uses.
            newEndpoint.setHeaders(componentNames, encodedCompNames);
            newEndpoint.setHost(encodedExitDisps);
            newEndpoint.setPort(encodedExitVals);
            newEndpoint.setPath(encodedCompIds);
        }
        // An explicit correlation ID overrides any local label found in the loop.
        if (null != correlationId) {
            correlationLabel = String.valueOf(correlationId);
        }
        if (null != correlationLabel) {
            header.put(encodedStrings[14], correlationLabel);
        }
        // The correlating flag is added last in this branch.
        if (isCorrelating) {
            header.put(encodedStrings[23], Boolean.TRUE.toString());
        }
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[51] + header.build() + "");
        }
        return header.build();
    }
    
    /**
     * Finds the transaction context that we're supposed to continue given the passed in correlation header.
     */
    public static TransactionContext2 findTransactionForCorrelation(String correlationHeader) {
        // Returns the monitor's current transaction context only after a successful correlation,
        // and null otherwise.
        return continueIncomingTransaction(correlationHeader)
                ? TransactionMonitorService.getTransactionMonitor().getCurrentTransactionContext() : null;
    }

    /**
     * Continues an incoming transaction from correlation.
     * 
     * @return true if the transaction was correlated
     */
    public static boolean continueIncomingTransaction(String correlationHeader) 
    {
        // A null or empty header returns false without starting any transaction; the later failure
        // paths start a POJO transaction before returning false.
        AgentContext agentContext = TransactionMonitorService.getTransactionMonitor();

        if (com.fenvetra.ee.util.string.StringUtil.isEmpty(correlationHeader))
            return false;

        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[12] + correlationHeader);
        }
        // An extra debug line is logged when the agent's debug configuration is on.
        if (agentContext.getDebugConfig() != null && agentContext.getDebugConfig().isEnabled()) {
            logger.debug(encodedStrings[27]);
        }
        
        // The HeaderBuilder parses the incoming text; the code treats a null from get as an absent
        // tag.
        HeaderBuilder parser = new HeaderBuilder(correlationHeader);
        
        // First thing, we check on this being a nested call
        String fleshTissue = parser.get(encodedStrings[32]);
        // When tag 32 reads as true, a plain POJO transaction is started and correlation is
        // skipped.
        if (parseBooleanSafely(encodedStrings[32], fleshTissue, false, logger)) {
            logger.debug(encodedStrings[26]);
            agentContext.startTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO);
            return false;
        }
        
        // get the appID, confirm.
        String appId = parser.get(encodedStrings[22]);
        String myAppId = agentContext.getConfigurationChannel().getApplicationID();
        
        // try for the correlation ID
        String correlationId = parser.get(encodedStrings[14]);
        boolean hasLabelOnly = !com.fenvetra.ee.util.string.StringUtil.isEmpty(correlationId);

        String bussComponent = parser.get(encodedStrings[1]);

        // An empty list here covers both a header without segments and one whose lists had
        // mismatched lengths.
        List<ComponentEntry> activeComponents = parseExitCalls(parser);

        // cache the business TX ID
        String bussId = parser.get(encodedStrings[18]);
        
        //if we have nothing to correlate against, bail, we can't correlate nothing
        if (activeComponents.size() == 0 && !hasLabelOnly) {
            logger.info(encodedStrings[15] + correlationHeader
                    + encodedStrings[5]);
            agentContext.startTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO);
            return false;
        }

        // The last entry is the caller that made this exit call; it is null for a label-only
        // header.
        ComponentEntry callLeader = activeComponents.isEmpty() ? null : activeComponents.get(activeComponents.size() - 1);
        boolean isAsync = com.fenvetra.ee.util.string.StringUtil.parseBoolean(parser.get(encodedStrings[3]), false);

        if (appId != null && myAppId != null) {
            // an app ID mismatch only leaves a cross-app breadcrumb
            if (!appId.equals(myAppId)) {
                logger.debug(encodedStrings[34] + myAppId
                        + encodedStrings[33] + appId + "");

                IConfigurationChannel configurationChannel = agentContext.getConfigurationChannel();
                String accountId = configurationChannel.getAccountGUID();
                String myCtrlId = configurationChannel.getControllerGUID();

                String acctId = parser.get(encodedStrings[29]);
                String ctrlId = parser.get(encodedStrings[8]);

                if (callLeader != null && myCtrlId != null && com.fenvetra.ee.util.string.StringUtil.safeEquals(ctrlId, myCtrlId)
                        && accountId != null && com.fenvetra.ee.util.string.StringUtil.safeEquals(acctId, accountId)
                        && TransactionMonitorService.isCrossAppCorrelationEnabled()) {
                    BaseTransactionDiscoverer.addCrossAppBreadCrumb(appId, callLeader, parser, configurationChannel, isAsync);
                    agentContext.getXbtRegistry().flush();
                }

                return false;
            }
        }
        else {
            // When either application ID is missing, an error is logged and processing goes on as
            // if both were the same application.
            logger.error(encodedStrings[20] + correlationHeader
                    + encodedStrings[7] + encodedStrings[24] + myAppId
                    + encodedStrings[33] + appId + "");
        }
        
        // check on the tags for the correlation stuff
        fleshTissue = parser.get(encodedStrings[19]);
        String oskeleton = parser.get(encodedStrings[21]);
        String ourFeet = parser.get(encodedStrings[28]);
        String utensils = parser.get(encodedStrings[11]);
        //see if we need to tell the caller that this was a continuation
        String continuationTail = parser.get(encodedStrings[23]);
        
        // lets cut up the collections
        List<String> businessNames = splitList(fleshTissue);
        List<String> businessTypes = splitList(oskeleton);
        List<String> businessComponents = splitList(bussComponent);
        List<String> btMatchFoot = splitList(ourFeet);
        List<String> btMatchCrit = splitList(utensils);
        List<String> businessIds = splitList(bussId);
        
        if (activeComponents.size() == 0 && !hasLabelOnly) {
            logger.info(encodedStrings[15] + correlationHeader
                    + encodedStrings[5]);
            agentContext.startTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO);
            return false;
        }

        // Cache the backends if necessary
        if (callLeader != null && callLeader.getExitPointType() != TransactionExitPointType.JMS && !isAsync && !hasLabelOnly) {
            agentContext.registerBackends(activeComponents);
        }

        // Check for if we're over the number of correlation threshold for the app overall
        if (CorrelationHeaderBuilder.exceedsExitCallLimit(activeComponents)) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[9] + com.fenvetra.ee.util.collections.CollectionUtil.describe((Collection<?>) activeComponents));
            }
            return false;
        }
            
        // The context is created from the parsed lists with POJO as the entry point and BT type; a
        // null result means it could not be created and the method returns false.
        TransactionContext2 txContext = agentContext.createTransactionContext(businessNames, businessTypes,
                businessComponents, btMatchFoot, btMatchCrit, businessIds, BusinessTransactionType.POJO,
                TransactionEntryPointType.POJO, activeComponents);
        
        // If we were not able to make a new transaction, we're going to bail.
        if (txContext == null) {
            return false;
        }
        
        txContext.setAsync(isAsync);

        // If our tag was found, then we'll mark the transaction as one that's been continued
        if (continuationTail != null && Boolean.TRUE.toString().equals(continuationTail)) {
            txContext.setContinued(true);
        }

        // Tag 30 is applied only when present, so an absent tag leaves the context's default
        // untouched.
        String fleshyMind = parser.get(encodedStrings[30]);
        if (fleshyMind != null) {
            txContext.setAsyncTailEnabled(com.fenvetra.ee.util.string.StringUtil.parseBoolean(fleshyMind, false));
        }
        
        String sequenceId = parser.get(encodedStrings[4]);
        
        fleshyMind = parser.get(encodedStrings[6]);
        // A missing or empty snapshot tag counts as false.
        boolean snapshot = parseBooleanSafely(encodedStrings[6], fleshyMind, false, logger);

        txContext.setSequenceId(sequenceId);

        // The raw incoming sequence is kept, prefix included, as written by formatSequenceNumber
        // upstream.
        txContext.setIncomingSequence(parser.get(encodedStrings[31]));
        
        txContext.setCorrelationHeader(correlationHeader);
        
        // Demarcation by sequence ID is skipped in experimental mode.
        if (!TransactionMonitorService.experimentalMode) {
            TransactionMonitorService.getDemarcatorSink().demarcate(txContext, sequenceId);
        }
        
        // Process the XBT ID
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[16] + parser.get(encodedStrings[25]));
        }
        fleshyMind = parser.get(encodedStrings[25]);
        if (fleshyMind != null) {
            txContext.setXbtId(fleshyMind);
        }

        if (snapshot) {
            txContext.setSnapshotRequested(true);
        }        
        
        // Attaches the incoming label to the new context's component entries; an empty label
        // changes nothing, and the header this call returns is not used.
        addCorrelationTail(txContext, correlationId);

        // The context is registered only after every field has been set from the header.
        agentContext.addTransactionContext(txContext);

        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[2] + fleshTissue + "" + bussId + "");
			logger.debug(encodedStrings[17] + ComponentEntry.describe(activeComponents));
            logger.debug(encodedStrings[13] + sequenceId + "");
            logger.debug(encodedStrings[10] + snapshot + "");
        }

        // We did correlate.
        return true;
    }
    
    private static List<ComponentEntry> parseExitCalls(HeaderBuilder parser) {
        // Entries are collected in a ThreadSafeList, and every return path hands back this list,
        // empty or filled.
        List<ComponentEntry> processedEntries = new ThreadSafeList<ComponentEntry>();
        List<String> componentIds;
        List<String> exitPointValues;
        Map<Integer, String> tracebacks = null;
        List<String> componentNames;
        List<String> exitPointDisplayNames;

        // Get all the entries
        componentNames = splitList(parser.get(encodedStrings[42]));
        exitPointValues = splitList(parser.get(encodedStrings[48]));
        exitPointDisplayNames = splitList(parser.get(encodedStrings[47]));
        componentIds = splitList(parser.get(encodedStrings[44]));
        
        boolean experimentalMode = TransactionMonitorService.experimentalMode;
        // Traceback labels are read only in experimental mode.
        if (experimentalMode) {
            tracebacks = parseSegmentMap(parser.get(encodedStrings[0]));
        }

        // protect against there being mismatched values
        if (componentNames.size() != componentIds.size()) {
            logger.warn(encodedStrings[64] + com.fenvetra.ee.util.string.StringUtil.listToString(componentNames) + encodedStrings[63] +  com.fenvetra.ee.util.string.StringUtil.listToString(componentIds));
            return processedEntries;
        }
        
        // without display names, fall back to the exit point values
        if (exitPointDisplayNames.size() == 0) {
            exitPointDisplayNames = new ArrayList<String>();
            com.fenvetra.ee.util.collections.CollectionUtil.addAll((Collection<String>)exitPointDisplayNames, (Collection<String>)exitPointValues);
        }
        
        if (exitPointValues.size() != exitPointDisplayNames.size()) {
            logger.warn(encodedStrings[64] + com.fenvetra.ee.util.string.StringUtil.listToString(exitPointValues) + encodedStrings[63] +  com.fenvetra.ee.util.string.StringUtil.listToString(exitPointDisplayNames));
            return processedEntries;
        }

        // Reconstitute
        for (int i = 0; i < componentNames.size(); i++) {
            // Each type name is turned back into a TransactionExitPointType through
            // EnumUtil.valueOf.
            TransactionExitPointType exitPointValue = com.fenvetra.ee.util.EnumUtil.valueOf(TransactionExitPointType.class, exitPointValues.get(i));
            String exitId = exitPointDisplayNames.get(i);
            ComponentEntry newEntry = new ComponentEntry(componentNames.get(i), componentIds.get(i), exitPointValue, exitId);

            // Add in the traceback line.
            if (experimentalMode && tracebacks != null) {
                // The label keyed by position from 1 is attached, matching how the writers number
                // tracebacks.
                newEntry.setCorrelationLabel(tracebacks.get(i + 1));
            }

            processedEntries.add(newEntry);
        }

        // Without exit types there is no last segment to inspect.
        if (exitPointValues.isEmpty()) {
            return processedEntries;
        }

        //if our last segment is async, add an entry for this component
        boolean isAsync = com.fenvetra.ee.util.string.StringUtil.parseBoolean(parser.get(encodedStrings[3]), false);
        TransactionExitPointType leaderExitPoint = com.fenvetra.ee.util.EnumUtil.valueOf(TransactionExitPointType.class, exitPointValues.get(exitPointValues.size() - 1));

        if (isAsync || leaderExitPoint == TransactionExitPointType.JMS) {
            String exitId = exitPointDisplayNames.get(exitPointDisplayNames.size() - 1);
            processedEntries.add(new ComponentEntry(componentIds.get(componentIds.size() - 1),
                    TransactionMonitorService.getComponentIdString(), leaderExitPoint, exitId));
        }

        return processedEntries;

    }
    
    /**
     * Delegates to CorrelationParser, the same class whose encodeSegments produced the tag 0
     * value.
     */
    private static Map<Integer, String> parseSegmentMap(String segmentDetails) {

        Map<Integer, String> segmentMapFragment = CorrelationParser.parseSegments(segmentDetails);
        
        return segmentMapFragment;
    }
    

    /**
     * transforms a raw header value into a list for processing.
     */
    private static List<String> splitList(String rawHeader) {
        // Delegates to StringUtil.splitToList, the inverse of the comma joins used when writing.
        return com.fenvetra.ee.util.string.StringUtil.splitToList(rawHeader);
    }
    
    /**
     * Makes sure we have a component entry, and then adds in the correlation ID to the last entry we used
     */
    public static String addCorrelationTail(TransactionContext2 context, String rawHeader) {
        // Not set.
        if (com.fenvetra.ee.util.string.StringUtil.isEmpty(rawHeader)) {
            // An empty label leaves the context unchanged and returns the empty header.
            return emptyHeader();
        }
        
                
        List<ComponentEntry> llacComponents = context.getComponentEntries();
        
        // With no entries, a new entry holding this component's ID and the label is added; the
        // casts select the ComponentEntry constructor that takes a String and an exit point type.
        if (llacComponents.isEmpty()) {
            llacComponents.add(new ComponentEntry(TransactionMonitorService.getComponentIdString(), rawHeader, (String)null, (TransactionExitPointType)null));
            return build(context, null);
        }
              
        final ComponentEntry comp = llacComponents.get(llacComponents.size() - 1);
        
        //if it was local exit call based, then add it directly here
        if (comp.isLocalCorrelation()) {
            // A trailing local correlation entry takes the label directly, and no new entry is
            // added.
            comp.setCorrelationLabel(rawHeader);
            return build(context, null);
        }
        
        //otherwise tack on an extra entry
        llacComponents.add(new ComponentEntry(TransactionMonitorService.getComponentIdString(), rawHeader, (String)null, (TransactionExitPointType)null));
        return build(context, null);
    }

    private static boolean parseBooleanSafely(String tag, String value, boolean defaultReturn, Logger log) {
        // Empty or missing text returns the default.
        if (com.fenvetra.ee.util.string.StringUtil.isEmpty(value)) 
            return defaultReturn;
 
        try { 
            // Boolean.parseBoolean gives true only for "true" in any letter case and false for any
            // other text.
            return Boolean.parseBoolean(value); 
        }
        catch (Exception kiss) {  
            log.warn(encodedStrings[40] + tag + encodedStrings[39] + value); 
        }
        return defaultReturn;
    }
    
    /**
     * Determines if we've exceeded our exit call threshold
     */
    public static boolean exceedsExitCallLimit(List<ComponentEntry> activeComponents) {
        // Just guard against the null
        if (activeComponents == null)
            return false;

        // The limit is checked on the summed call counts, not on the number of entries.
        int compCount = 0;

        for (ComponentEntry entry : activeComponents) {
            compCount += entry.getCallCount();
        }
        
        if (logger.isTraceEnabled()) {
            logger.trace(encodedStrings[52] + com.fenvetra.ee.util.collections.CollectionUtil.describe((Collection<?>) activeComponents) +
        			encodedStrings[53] + compCount + "");
		}

        // With call counts of 10 and 20 the sum is 30, plus 51 gives 81, so a maximum of 80 is
        // exceeded while 81 or more is not.
        return (compCount + 0x33) > TransactionMonitorService.getTransactionMonitor().getMaxExitCalls();

    }

    /**
     * Converts a string into chars, masking single-character input.
     */
    private static char[] toXorChars(String horribleString) 
    {
        // toCharArray returns a new array, so the masking below does not touch the passed string.
        char[] szWtf = horribleString.toCharArray();
        
        //re-mask on incomplete masks.
        if (szWtf.length == 1) {
            // Only an input of exactly one character is masked here; longer or empty input is
            // returned as plain characters.
            szWtf[0] = (char) (szWtf[0] ^ 0x57);
        }
    
        return szWtf;
    }

    /**
     * Decodes an XOR encoded array of chars.
     */
    private static String decodeString(char[] arrayToXor) {

        // Each character is XORed with a mask picked by its index modulo 5, so the five masks
        // repeat every five characters; the array is changed in place.
        int stringLen = arrayToXor.length;
        char[] xorChars = arrayToXor;
        for (int idx = 0; idx < stringLen; idx++) {
            int byteMask = 0;
            switch (idx % 0x05) {
                case 0:
                    byteMask = 0x4c;
                    break;
                case 1:
                    byteMask = 0x01;
                    break;
                case 2:
                    byteMask = 0x6e;
                    break;
                case 3:
                    byteMask = 0x77;
                    break;
                default:
                    byteMask = 0x57;
                    break;
            }
            xorChars[idx] = (char) (xorChars[idx] ^ byteMask);
        }

        // Interning makes equal results share one String instance.
        String result = new String(xorChars).intern();

        return result;
    }
}
