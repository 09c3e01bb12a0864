/*
 * Splits a list of exclude rules in two: rules that match a servlet class name exactly or against
 * a list of names are folded into one set of class names, and every other rule goes back to the
 * superclass as its exclude array. The split is rebuilt from the full rule array both at
 * construction and on each setExcludes call, so the set and the superclass array always come from
 * the same input. A rule that names a servlet class with any other match type stays in the
 * superclass array and is reported at debug level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class AgentMatchPointDiscoveryConfig extends com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig {

    /**
     * Null when no exclude rule names a servlet class; otherwise it holds the names taken from
     * EQUALS and INLIST rules, and it is empty if every such rule used another match type.
     */
    private transient Set<String> excludedClasses = null;
    private transient final Logger logger;

    // messages are stored XOR-masked
    private static final String[] strings = {
            decode(""),
            decode(""),
    };

	/**
	 * The superclass first receives the full array; the rebuild below may then replace it with the
	 * reduced array.
	 */
	public AgentMatchPointDiscoveryConfig(boolean isEnabled, Object configChannel, ExcludeRule[] excludes, Logger logger) {
		super(isEnabled, configChannel, excludes);
        // Assigned before the rebuild, which logs unsupported match types through this logger.
        this.logger = logger;
        buildOptimizedSetForServletClassNameMatch(excludes);
	}

    @Override
    public void setExcludes(ExcludeRule[] excludes) {
        // The superclass gets the full array first; the rebuild then overwrites it with only the
        // rules not folded into the set, or leaves it as it is when no rule names a servlet class.
        super.setExcludes(excludes);
        buildOptimizedSetForServletClassNameMatch(excludes);
    }

    public Set<String> getExcludedClasses() {
        return excludedClasses;
    }

    /**
     * For excludes [r1: servlet class EQUALS "a.X", r2: servlet class INLIST {"b.Y","c.Z"}, r3:
     * servlet class with another match type, r4: a non-servlet rule], the set becomes {a.X, b.Y,
     * c.Z} and the superclass array holds r3 and r4.
     */
    private void buildOptimizedSetForServletClassNameMatch(ExcludeRule[] excludes) {
        Set<String> stringClassesToExclude = null;
        Set<ExcludeRule> otherExcludeRules = null;

        if (excludes != null && excludes.length > 0) {
            for (ExcludeRule excludeRule : excludes) {
                IMatchPointRule matchPointRule = excludeRule.getMatchPointRule();
                if (matchPointRule instanceof ServletMatchRule) {
                    ServletMatchRule servletMatchRule = (ServletMatchRule)matchPointRule;
                    StringMatch className = servletMatchRule.getClassName();
                    if (className != null) {
                        // there is a ClassName set, so lets see if it can be optimized
                        if (stringClassesToExclude == null) {
                            stringClassesToExclude = new HashSet<String>();
                        }
                        // Seeded lazily with every rule, so if no rule names a servlet class it
                        // stays null and the superclass keeps the array it already has.
                        if (otherExcludeRules == null) {
                            otherExcludeRules = new HashSet<ExcludeRule>();
                            // we add all excludes to the other rules
                            // we remove the ones that can be optimized
                            CollectionUtil.populateSet(otherExcludeRules, excludes);
                        }

                        StringMatchType matchType = className.getMatchType();
                        if (matchType == StringMatchType.EQUALS) {
                            // we can optimize this
                            stringClassesToExclude.add(className.getMatchPattern());
                            // The rule is removed by equality, since its class names now live in
                            // the set.
                            otherExcludeRules.remove(excludeRule);
                            continue;
                        }
                        if (matchType == StringMatchType.INLIST) {
                            String[] inList = className.getInList();
                            for (String inStr : inList) {
                                stringClassesToExclude.add(inStr);
                            }
                            otherExcludeRules.remove(excludeRule);
                            continue;
                        }
                        // Any other match type leaves the rule among the remaining ones; the type
                        // is only written into a debug message.
                        String matchTypeStr = EnumUtils.enumNameCopy(matchType, matchType);
                        logger.debug(strings[0] + matchTypeStr + strings[1]);
                    }
                }
            }
        }
        if (otherExcludeRules != null) {
            // The remaining rules come out in HashSet iteration order, not their order in the
            // input, and rules equal under ExcludeRule equality collapse to one.
            ExcludeRule[] excluderules = new ExcludeRule[otherExcludeRules.size()];
            CollectionUtil.copyToArray(excluderules, otherExcludeRules);
            super.setExcludes(excluderules);
            excludedClasses = stringClassesToExclude;
        } else {
            excludedClasses = null;
        }
    }

    /**
     * XORs each character with one of five fixed keys, chosen by its index modulo 5, and interns
     * the result; it runs once per entry while the static array is initialised.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; ++i) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 0x1a;
                    break;
                case 1:
                    c ^= 0xa;
                    break;
                case 2:
                    c ^= 0x5e;
                    break;
                case 3:
                    c ^= 0x74;
                    break;
                case 4:
                    c ^= 0x2f;
                    break;
            }
            chars[i] = c;
        }

        return new String(chars).intern();
    }
}
