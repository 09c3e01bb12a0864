package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PojoInterceptorRegistrar extends AbstractRuleSync {
    private static final String[] strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 67; break;
                case 1: key = 96; break;
                case 2: key = 9; break;
                case 3: key = 49; break;
                default: key = 60; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public PojoInterceptorRegistrar(Logger log, InstrumentationContext context) {
        super(log, context);
    }

    public PojoInterceptorRegistrar(Logger log, InstrumentationContext context, boolean enabled) {
        super(log, context, enabled);
    }

    public void register(ClassMatchRule2 rule) {
        InterceptorBinding ib = create(rule);
        if (ib != null) {
            apply(ib);
        }
    }

    public InterceptorBinding create(ClassMatchRule2 rule) {
        int guardValue = AbstractRuleSync.guard;
        POJOMatchType matchType = rule.getMatchType();

        if (logger.isDebugEnabled()) {
            logger.debug(strings[3] + matchType + "");
        }

        InterceptorBinding ib = bindClass(rule, InterceptorFactory.createTransformRule(rule.getMatchType(), rule.getClassMatch(), rule.getMethodMatch(),
                rule.getParamMatch(), rule.getInterceptorName(), rule.getSettings(), logger));

        if (AFastMethodInterceptor.guardFlag) AbstractRuleSync.guard = guardValue + 1;
        return ib;
    }

    private InterceptorBinding bindClass(ClassMatchRule2 rule, TransformRule3 type) {

        Class localType = rule.getLocalClass();
        if (localType == null) {
            String localTypeName = rule.getLocalClassName();
            if (localTypeName == null) {
                logger.warn(strings[1] + rule + "");
                return null;
            }

            Class clazz = InterceptorFactory.loadClass(localTypeName);
            if (clazz == null) {
                logger.warn(strings[2] + localTypeName + strings[0]);
                return null;
            }

            localType = clazz;
        }

        InterceptorBinding ib = new InterceptorBinding(type, localType);
        if (rule.getBindingConfig() != null) {
            ib.setBindingConfig(rule.getBindingConfig());
        }
        return ib;
    }

    public void apply(InterceptorBinding ib) {
        if (AgentKernel.getInstance().isEnabled() && !this.enabled) {
            BaseInterceptor.getInstance().add(ib);
        }
        this.addRule(ib);
    }
}
