package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Puts the information points that the controller configures in force: each enabled one gets the info point
 * interceptor on its method, and the bindings of the ones no longer configured are removed.
 */
public class ExitPointDefinitionConfigurator {

    private static final Logger LOG = Logger.getLogger(ExitPointDefinitionConfigurator.class.getName());

    private final PojoInterceptorRegistrar registrar;

    public ExitPointDefinitionConfigurator(InstrumentationContext instrumentationContext) {
        this.registrar = new PojoInterceptorRegistrar(LOG, instrumentationContext);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new InfoPointInterceptor());
    }

    public synchronized void registerInfoPoints(Collection<InfoPointGathererConfig> configs) {
        List<InfoPointMatch> matches = new ArrayList<InfoPointMatch>();
        registrar.clearRules();
        if (configs != null) {
            for (InfoPointGathererConfig config : configs) {
                if (!config.isEnabled() || config.getInstrumentationPoint() == null
                        || config.getInstrumentationPoint().getMethodDefinition() == null) {
                    continue;
                }
                InfoPointMatch match = new InfoPointMatch(config);
                matches.add(match);
                registrar.addRule(new InterceptorBinding(createRule(match.getMethodDefinition()),
                        InfoPointInterceptor.class));
            }
        }
        InfoPointRecorder.setInfoPoints(matches);
        try {
            registrar.commit();
            LOG.info("Information points in force: " + matches.size());
        } catch (BciEngineException2 e) {
            e.log(LOG, getClass().getSimpleName() + ": could not apply the information points");
        }
    }

    private static TransformRule createRule(POJOMethodDefinition definition) {
        StringMatch methodMatch = new StringMatch(StringMatchType.EQUALS, definition.getMethodName());
        if (definition.getMatchType() == POJOMatchType.IMPLEMENTS_INTERFACE) {
            return new ClassInterfaceMatch(definition.getClassName(), methodMatch);
        }
        return new MethodMatcher(definition.getClassName(), methodMatch);
    }
}
