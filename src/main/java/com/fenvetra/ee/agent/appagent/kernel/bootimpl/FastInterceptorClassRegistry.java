package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FastInterceptorClassRegistry implements IFastInterceptorClassRegistry {

    public enum Id {
        IgnoreReentrantCheckOnBeginMarker,
        ActivityProducerInterceptor,
        Akka210RemoteActorIncomingCorrelationInterceptor,
        Akka210RemoteProtocolTransactionDecorator,
        Akka220HeaderPropagationInterceptor,
        Akka220RemoteActorIncomingCorrelationInterceptor,
        Akka220RemoteProtocolTransactionDecorator,
        AkkaConsumerInterceptor,
        AkkaExitPointInterceptor,
        AnnotatedControllerInterceptor,
        ApacheAsyncHTTPTransactionDecorator,
        ApacheHTTPTransactionDecorator,
        AsyncHandOffExecutionInterceptor,
        Axis2ServiceInterceptor,
        AxisHTTPCorrelationInterceptor,
        AxisServiceInterceptor,
        BCIEngineInitInterceptor,
        BeanResolveInterceptor,
        BindingUnmarshalInterceptor,
        CQLRemotingExitPointInterceptor,
        CQLRemotingIncomingCorrelationInterceptor,
        CQLRemotingOutgoingCorrelationInterceptor,
        CQLRemotingResponseExitInterceptor,
        CQLRemotingTransactionContinuationInterceptor,
        CXFServiceInterceptor,
        CassandraBatchMutateExitPointInterceptor,
        CassandraGenericExitPointInterceptor,
        CassandraGetExitPointInterceptor,
        CassandraGetIndexedSlicesExitPointInterceptor,
        CassandraGetSliceExitPointInterceptor,
        CassandraRemoveExitPointInterceptor,
        CassandraSetKeyspaceInterceptor,
        CastorClassDescriptorResolverInterceptor,
        ClassInstanceCreationInterceptor,
        ColdFusionBootstrapServletInterceptor,
        CommonsLog4jLoggerMessageInterceptor,
        CompletionListenerInterceptor,
        CustomClassNameMethodInterceptor,
        CustomCorrelationIncomingInterceptor,
        CustomCorrelationOutgoingInterceptor,
        CustomLoggerInterceptor,
        CustomMemoryStructureGetMethodInterceptor,
        CustomMemoryStructureSetMethodInterceptor,
        CustomOOTBExitPointInterceptor,
        CustomReceiverInterceptor,
        CustomXMLExitInterceptor,
        DBCamIntegrationPreparedStatementInterceptor,
        DBCamIntegrationStatementInterceptor,
        DebugInterceptor,
        DocumentParseInterceptor,
        EJBInterceptor,
        EUMJspServiceMarker,
        EUMVelocityAttributeBindInterceptor,
        ForkingThreadInstanceTrackerInterceptor,
        ForkingThreadRunTrackerInterceptor,
        GenericTransactionMethodSplitter,
        GlassfishLifecycleEventInterceptor,
        GlueHTTPCorrelationInterceptor,
        GlueJavaToSOAPCallInterceptor,
        HTTPResponseTimeInterceptor,
        InfinispanEntryInterceptor,
        InfinispanExitInterceptor,
        JBossJRMPServerCorrelationInterceptor,
        JBossRemoting3ServerCorrelationInterceptor,
        JBossRemotingServerCorrelationInterceptor,
        JBossWSEntryInterceptor,
        JBossWSServiceInterceptor,
        JDBCAddBatchInterceptor,
        JDBCConnectInterceptor,
        JDBCConnectionCommitInteceptor,
        JDBCConnectionRollbackInteceptor,
        JDBCGetConnectionInteceptor,
        JDBCIdentificationInterceptor,
        JDBCPreparedStatementMappingInterceptor,
        JDBCPreparedStatementNullBindInterceptor,
        JDBCResultSetCloseInterceptor,
        JDBCStatementInterceptor,
        JDBCUpdateBatchInteceptor,
        JDKHTTPTransactionDecorator,
        JRMPExitPointInterceptor,
        JRubyHttpCorrelationInterceptor,
        JSONBindingInterceptor,
        JdbcPreparedStatementIdInterceptor,
        JdbcStatementIdInterceptor,
        JoltExitInterceptor,
        Log4j2LoggerMessageInterceptor,
        Log4jLoggerMessageInterceptor,
        MemoryMonitorConstructorInterceptor,
        MessageListenerInterceptor,
        Mule34HTTPServerCorrelationInterceptor,
        MuleHTTPServerCorrelationInterceptor,
        NIOSocketWriteIntInterceptor,
        NIOSocketWriteLongInterceptor,
        NamingManagerInterceptor,
        NingAsyncHttpExitInterceptor,
        NoSnapshotExitPointInterceptor,
        Oc4JHTTPCorrelationInterceptor,
        OracleOSBHTTPResponseTimeInterceptor,
        POJOEntryPointInterceptor,
        PauseClockInterceptor,
        PlayEntryPointInterceptor,
        PlayFrameworkEntryPointInterceptor,
        RabbitMqClientCorrelationInterceptor,
        RabbitMqConsumerInterceptor,
        RabbitMqExitPointInterceptor,
        SLF4JLoggerMessageInterceptor,
        SOAPIncomingInterceptor,
        SOAPOutgoingInterceptor,
        SQSEntryPoint,
        SQSExitPointInterceptor,
        SQSRequestSingularityMessageAttributeInterceptor,
        SQSSendMessageBatchExitInterceptor,
        SelfServiceSocketBindInterceptor,
        SelfServiceSocketListenerInterceptor,
        ServletEUMContextInitInterceptor,
        ServletInterceptor,
        SocketGetInputStreamInterceptor,
        SocketGetOutputStreamInterceptor,
        SprayEntryPointInterceptor,
        SpringAmqpConsumerInterceptor,
        SpringIntegrationMessageChannelExitInterceptor,
        SpringIntegrationMessageHandlerEntryInterceptor,
        SpringIntegrationReceiveLoopEntryInterceptor,
        SpringRMIClientCorrelationInterceptor,
        SpringRMIEntryPointInterceptor,
        SpringWSInterceptor,
        Struts2ResultInterceptor,
        StrutsActionInterceptor,
        StrutsActionProxyInterceptor,
        SynapseContextCloneInterceptor,
        SynapseHttpCorrelationInterceptor,
        SynapseHttpDecorator,
        SynapseHttpNioDecorator,
        SynapseServerWorkerCorrelationInterceptor,
        SynapseWebServiceInterceptor,
        SynpaseHttpInterceptor,
        ThriftBinaryProtocolCorrelationReaderInterceptor,
        ThriftBinaryProtocolCorrelationWriterInterceptor,
        ThriftEntryPointInterceptor,
        ThriftExitPointInterceptor,
        ThriftMessageWriteBeginInterceptor,
        ThriftReadFieldBeginInterceptor,
        ThrowableInterceptor,
        TibcoBWServletTransportDriverTransactionDecorator,
        TurboExitPointInterceptor,
        TurboPOJOIdentifier,
        WASIIOPServerCorrelationInterceptor,
        WLSEJBInterceptor,
        WLSHTTPCorrelationInterceptor,
        WLSIIOPServerCorrelationInterceptor,
        WLSJAXRPCServiceInterceptor,
        WLSRMIClientCorrelationInterceptor,
        WebMethodsHTTPClientInterceptor,
        WebMethodsHTTPServerInterceptor,
        WebMethodsServerCorrelationInterceptor
    }

    private static final AtomicInteger nextId = new AtomicInteger(Id.values().length);

    private static final int monitorInterceptorId = nextInterceptorId();
    private static final int infoPointInterceptorId = nextInterceptorId();
    private static final int exitPointInterceptorId = nextInterceptorId();
    private static final int customExitInterceptorId = nextInterceptorId();
    private static final int continuingTransactionInterceptorId = nextInterceptorId();
    private static final int baseTransactionInterceptorId = nextInterceptorId();
    private static final int activityProducerInProcessCorrelationInterceptorId = nextInterceptorId();
    private static final int activityProducerMultiExitInterceptorId = nextInterceptorId();

    private volatile IFastMethodInterceptor[] instances = new IFastMethodInterceptor[nextId.get() + 64];
    private final Map<String, Class<? extends IFastMethodInterceptor>> classesByName =
            new ConcurrentHashMap<String, Class<? extends IFastMethodInterceptor>>();
    private volatile boolean disableCollectionCaptureInstrumentation = true;

    public static int nextInterceptorId() {
        return nextId.getAndIncrement();
    }

    public static int getMonitorInterceptorId() {
        return monitorInterceptorId;
    }

    public static int getInfoPointInterceptorId() {
        return infoPointInterceptorId;
    }

    public static int getExitPointInterceptorId() {
        return exitPointInterceptorId;
    }

    public static int getDebugInterceptorId() {
        return Id.DebugInterceptor.ordinal();
    }

    public static int getCustomExitInterceptorId() {
        return customExitInterceptorId;
    }

    public static int getContinuingTransactionInterceptorId() {
        return continuingTransactionInterceptorId;
    }

    public static int getBaseTransactionInterceptorId() {
        return baseTransactionInterceptorId;
    }

    public int getActivityProducerInProcessCorrelationInterceptorId() {
        return activityProducerInProcessCorrelationInterceptorId;
    }

    public int getActivityProducerMultiExitInterceptorId() {
        return activityProducerMultiExitInterceptorId;
    }

    public synchronized void bindFastInterceptorInstance(IFastMethodInterceptor interceptor) {
        int id = interceptor.getInterceptorId();
        IFastMethodInterceptor[] current = instances;
        if (id >= current.length) {
            IFastMethodInterceptor[] grown = new IFastMethodInterceptor[Math.max(id + 1, current.length * 2)];
            System.arraycopy(current, 0, grown, 0, current.length);
            current = grown;
        }
        current[id] = interceptor;
        instances = current;
        classesByName.put(interceptor.getClass().getName(), interceptor.getClass());
    }

    public IFastMethodInterceptor getFastInterceptorInstance(int fmid) {
        IFastMethodInterceptor[] current = instances;
        if (fmid < 0 || fmid >= current.length) {
            return null;
        }
        return current[fmid];
    }

    public Class<? extends IFastMethodInterceptor> getFastClass(String className) {
        return classesByName.get(className);
    }

    public void setDisableCollectionCaptureInstrumentation(boolean disable) {
        this.disableCollectionCaptureInstrumentation = disable;
    }

    public boolean shouldNotDispatchFMID(int fmid) {
        return disableCollectionCaptureInstrumentation
                && (fmid == Id.CustomMemoryStructureGetMethodInterceptor.ordinal()
                || fmid == Id.CustomMemoryStructureSetMethodInterceptor.ordinal());
    }
}
