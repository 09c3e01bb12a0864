/*
 * Turns POJO custom match point definitions into interceptor bindings held by a
 * MatchPointRuleHandler. The four-argument configure must run before start, because it creates the
 * rule handler that start validates, loads and then checks. During start, definitions are read
 * from three sources in order: the main config, the service endpoint registry and the agent-local
 * config. Each enabled rule yields one method match rule per method pattern, and each of those is
 * wrapped in an InterceptorMatchKey whose PojoMatchContext records whether the binding came from
 * the cluster or the agent-local source. The configs can be replaced at any time through volatile
 * fields, but only the values present when start runs are bound.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BindingException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.EjbMethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterfaceMethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuperclassMethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMethodMatchers;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SignatureMethodMatchers;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchPointRuleHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointBinder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;

/**
 * CustomMatchBinding component for pojo match rules.
 */
public class CustomMatchPointBinder extends MatchPointBinder
{
    private static final Logger LOGGER;
    
    /**
     * Main match point configuration, which must be non-null before start because loadMatchPoints
     * reads its enabled flag without a null check. It is volatile so that a replacement made
     * through setMatchPointConfig is seen by the thread running start.
     */
    private volatile TransactionMatchPointConfig config;

    /**
     * Optional agent-local configuration; when it is non-null, its definitions are bound after all
     * the others, with the agent-local flag set.
     */
    private volatile TransactionMatchPointConfig localConfig;

    /**
     * Provides the service endpoint match point definitions.
     */
    private volatile ServiceEndpointRegistry serviceEndpoints;

    /**
     * The handler for the match point rules.
     */
    private MatchPointRuleHandler ruleHandler;

    /**
     * Log texts looked up by index within this class: 0 and 1 surround the agent-local count, 2
     * precedes the definition count, 3 is the disabled notice, 4 the binding failure suffix, 5 the
     * class type label, 6 the disabled rule label, and 7 and 8 frame the add-rule failure.
     */
    private final static String[] MESSAGES = { unmask(prepare("")), unmask(prepare("")),
            unmask(prepare("")),
            unmask(prepare("")),
            unmask(prepare("")),
            unmask(prepare("")),
            unmask(prepare("")),
            unmask(prepare("")),
            unmask(prepare("")) };

    static
    {
        LOGGER = Logger.getLogger(unmask(prepare("")));
    }

    public CustomMatchPointBinder()
    {
    }

    /**
     * Ignores both arguments; all setup happens in the four-argument overload.
     */
    public void configure( ConfigData configData, IConfigManager configManager)
    {
    }

    /**
     * Must be called before start, because start dereferences the rule handler built here from the
     * instrumentation context without a null check. The snapshot context argument is not kept.
     */
    public void configure( InstrumentationContext ms, SnapshotContext sm,
            TransactionMatchPointConfig tmpConf, ServiceEndpointRegistry imgr)
    {
        this.ruleHandler = new MatchPointRuleHandler(LOGGER, ms);
        this.config = tmpConf;
        this.serviceEndpoints = imgr;
    }

    /**
     * Updates the configuration.
     * 
     * @param updatedConfig the new configuration
     */
    public void setMatchPointConfig(TransactionMatchPointConfig updatedConfig)
    {
        // The replacement affects bindings only when loadMatchPoints next runs, which in this
        // class happens only inside start.
        this.config = updatedConfig;
    }

    public void updateMatchPointConfig(TransactionMatchPointConfig agentConfig)
    {
        // Setting null turns off agent-local bindings for the next load, since hasLocalConfig then
        // returns false.
        this.localConfig = agentConfig;
    }

    public boolean hasLocalConfig()
    {
        return this.localConfig != null;
    }

    public TransactionMatchPointConfig getLocalConfig()
    {
        return this.localConfig;
    }

    public void setServiceEndpoints(ServiceEndpointRegistry imgr)
    {
        this.serviceEndpoints = imgr;
    }

    public void start()
    {
        // Validation, loading and the binding check run in that order. A BindingException from any
        // of them is logged and skips the steps after it, but the interceptor classes below are
        // still registered.
        try
        {
            // initialize and validate the APIs that we will use
            this.ruleHandler.validate();

            // scan through the pojo-match rules and load them into the runtime
            loadMatchPoints();

            // check to ensure we where able to bind all match points
            this.ruleHandler.checkBindings();
        }
        catch (BindingException exc)
        {
            // The log line uses the runtime class's simple name, so a subclass reports its own
            // name.
            exc.log(LOGGER, this.getClass()
                    .getSimpleName()
                    + MESSAGES[4]);
        }
        
        // register the interceptor classes with the boot registry
        InterceptorClassRegistryBoot.bindClass(PojoTurboIdentifierInterceptor.class.getName(), PojoTurboIdentifierInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(PojoEntryPointInterceptor.class.getName(), PojoEntryPointInterceptor.class);
    }

    /**
     * Scans through the Pojo match point definitions and adds them to the runtime.
     */
    private void loadMatchPoints()
    {
    	boolean enableCluster;
        boolean enableAgentLocal;
        // When the main config is disabled, only its definitions marked local to the agent are
        // bound. For example, with five definitions of which two are agent-local, two are bound
        // and the logged count is 2. Both flags stay false here even for those local definitions.
        if (!config.isEnabled())
    	{
            if(LOGGER.isInfoEnabled()){
                LOGGER.info(MESSAGES[3]);
            }

            // only agent-local definitions are loaded while disabled
            int loadedAgentLocalCount = 0;
            enableCluster = false;
            enableAgentLocal = false;
            for (CustomMatchPointDefinition scd : config.getCustomMatchPointDefinitionsAsArrayList())
            {
                if (scd.isLocalToAgent())
                {
                    addMatchPoint(scd, enableCluster, enableAgentLocal);
                    loadedAgentLocalCount++;
                }
            }
            if(LOGGER.isInfoEnabled()){
                LOGGER.info(MESSAGES[0]+loadedAgentLocalCount+MESSAGES[1]);
            }
    	}
    	else
    	{
            // get all POJO match point rules
	        if(LOGGER.isInfoEnabled()){
                LOGGER.info(MESSAGES[2] + config.getCustomMatchPointDefinitionsAsArrayList().size() + "");
                LOGGER.info(config.getCustomDefinitions());
	        }

            enableCluster = false;
            enableAgentLocal = false;
	        // With the config enabled, every definition is bound, whatever its local-to-agent
	        // marking.
	        for (CustomMatchPointDefinition scd : config.getCustomMatchPointDefinitionsAsArrayList())
	        {
	            addMatchPoint(scd, enableCluster, enableAgentLocal);
	        }
    	}

        // match points from the service endpoint definitions
        if (null != serviceEndpoints && !serviceEndpoints.getCustomMatchPoints().isEmpty())
        {

            // Service endpoint definitions are bound with the cluster flag set. This step runs
            // even when the main config is disabled; a null registry or an empty list skips it.
            enableCluster = true;
            enableAgentLocal = false;
            Iterator<CustomMatchPointDefinition> clusterDefinitions = serviceEndpoints.getCustomMatchPoints()
                    .iterator();
            while (clusterDefinitions.hasNext())
            {

                addMatchPoint(clusterDefinitions.next(), enableCluster,
                        enableAgentLocal);

            }
        }

        // Agent-local definitions are bound last with the agent-local flag set, and this step also
        // runs regardless of the main config's enabled state.
        if (hasLocalConfig())
        {
            // agent-local match point rules
            enableCluster = false;
            enableAgentLocal = true;
            Iterator<CustomMatchPointDefinition> agentDefinitions = getLocalConfig()
                    .getCustomMatchPointDefinitionsAsArrayList().iterator();
            while (agentDefinitions.hasNext())
            {

                addMatchPoint(agentDefinitions.next(), enableCluster,
                        enableAgentLocal);
            }
            
        }
        

    }

    /**
     * Creates a method match point for each method match of the definition and schedules it for binding.
     */
    private void addMatchPoint(
    		CustomMatchPointDefinition scd, boolean enableCluster, boolean enableAgentLocal)
    {
        // skip the match point rule binding if we've been disabled
    	POJOMatchRule r =  (POJOMatchRule) scd.getMatchPointRule();
        // The definition's rule has just been cast to POJOMatchRule, so any other rule type fails
        // with a ClassCastException before anything is bound. A disabled rule is logged at info
        // level, with no level check, and produces no bindings.
        if(!r.isEnabled() ){
            LOGGER.info( MESSAGES[6] + r);
            return;
        }

    	POJOMatchType classType  = r.getMatchClassType();
    
    	if(LOGGER.isDebugEnabled()){
    		LOGGER.debug( MESSAGES[5] + classType + "");
    	}

    	// Each method pattern gets its own MethodMatchRule carrying the same class match and
    	// exactly one method matcher. A rule with three method patterns therefore adds three
    	// separate keys to the rule handler.
    	for (StringMatch sm : r.getMethodMatch()){
    		
        	MethodMatchRule methodMatchPoint = null;

            // The class match type selects how the class pattern is tested: against implemented
            // interfaces, against superclasses, against the class itself, or as an EJB.
            switch (classType)
            {
                case IMPLEMENTS_INTERFACE:
                    methodMatchPoint = new InterfaceMethodMatchRule(r
                            .getClassMatch());
                    break;
                case INHERITS_FROM_CLASS:
                    methodMatchPoint = new SuperclassMethodMatchRule(r
                            .getClassMatch());
                    break;
                case MATCHES_CLASS:
                    methodMatchPoint = new ClassMethodMatchRule(r
                            .getClassMatch());
                    break;
                case EJB:
                    methodMatchPoint = new EjbMethodMatchRule(r
                            .getClassMatch());
                    break;

                default:
                    // unknown match class type: nothing to bind
                    continue;
            }
            
            if(null != methodMatchPoint){
                methodMatchPoint.addMethodMatch(createStringMatcher(sm));
                bindMatchPoint(methodMatchPoint, 
                        r.getClassMatch()
                        .getMatchPattern(), scd, enableCluster,
                        enableAgentLocal);
            }
        }
    }
    
    /**
     * Builds a signature matcher from a method name and parameter type list for exact patterns
     * that pass the checks below; every other pattern is handed whole to StringMethodMatchers.
     */
    public static MethodMatcher createStringMatcher(StringMatch sm) {
        // an exact pattern with a parameter list is matched by name and parameter types
        if (sm.getMatchType() == StringMatchType.EQUALS && sm.getMatchPattern().contains("") && sm.getMatchPattern().contains("")) {
            String fullMethodPattern = sm.getMatchPattern().trim();
            // The trimmed pattern is cut at the first occurrence of one delimiter character and
            // the last occurrence of another. The text before the first becomes the method name,
            // and the text between the two is split into parameter types.
            int startOfParams = fullMethodPattern.indexOf(40);
            int endOfParams = fullMethodPattern.lastIndexOf(41);
            MethodSignature cncMatcher = new MethodSignature(fullMethodPattern.substring(0, startOfParams).trim(), new String[0]);
            for (String token : fullMethodPattern.substring(startOfParams+1, endOfParams).split("")) {
                String tokenTrimmmed = token.trim();
                // Blank tokens are dropped, so an empty parameter section yields a signature with
                // no parameter types. The remaining types keep their order of appearance.
                if (!tokenTrimmmed.equals("")) {
                    cncMatcher.addParameterType(tokenTrimmmed);
                }
            }
            return SignatureMethodMatchers.create(cncMatcher);

        }
        return StringMethodMatchers.create(sm);
    }

    /**
     * Creates the interceptor match key for the provided rule and adds it to the rule handler, where it
     * is either bound or waiting on class availability.
     */
    private InterceptorMatchKey bindMatchPoint(
            MethodMatchRule matchPointRule, String classMatch,
    		CustomMatchPointDefinition scd, boolean enableCluster, boolean enableAgentLocal)
    {
        // create the interceptor key
        InterceptorMatchKey imk = new InterceptorMatchKey(matchPointRule, scd.isLocalToAgent() ? LocalPojoInterceptor.class  :  PojoTurboIdentifierInterceptor.class);

        // create a context instance for this binding 
    	PojoMatchContext ctx = new PojoMatchContext(scd);
    	// The interceptor class was chosen from the definition's local-to-agent marking:
    	// LocalPojoInterceptor for local definitions and PojoTurboIdentifierInterceptor for the
    	// rest. The context stores the definition and both source flags, and because
    	// InterceptorMatchKey includes the context in its hash, the source flags affect the key's
    	// hash code.
    	ctx.setClusterEnabled(enableCluster);
    	ctx.setAgentLocalEnabled(enableAgentLocal);
        imk.setContext(ctx); 
        
    	try
			{
				// add the interceptor configuration
				this.ruleHandler.addRule(imk);
			}
		catch (Throwable t)
			{
				// Any Throwable from addRule is logged as a warning naming the method rule and the
				// class pattern, so one failing rule does not stop the remaining definitions from
				// loading. The key is returned either way.
				LOGGER.warn(
							MESSAGES[8] + matchPointRule +
							MESSAGES[7] + classMatch,			        		
							t);
			}
		
		return imk;

    }


    private static char[] prepare(String s) {char[]c=s.toCharArray();if(c.length==1)c[0]^=47;return c;}
    private static String unmask(char[]s) { for(int i=0,l=( s ).length;l>i;i++) switch(i%5) { case 0:s[i]^=77;break;case 1:s[i]^=30;break;case 2:s[i]^=14;break;case 3:s[i]^=98;break;default:s[i]^=47;}return new String(s).intern();}
}
