package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciRuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.Collections;

/**
 * The database rules that the Scala support applies beside its HTTP rules; database calls made from Scala go
 * through the JDBC instrumentation, so the set holds no bindings of its own.
 */
final class SqlRuleConstants {

    static final BciRuleSet SQL_RULES = new BciRuleSet("scala-sql", Collections.<InterceptorBinding>emptySet());

    private SqlRuleConstants() {
    }
}
