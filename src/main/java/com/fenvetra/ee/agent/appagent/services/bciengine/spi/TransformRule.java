/*
 * Bundles the four tests of a transformation rule: a TransactionMatcher class test, a ClassFilter
 * scope, a MatchCondition origin and a BaseMatcher method filter, plus a class name. The checked
 * constructors require all four tests. The no-argument constructor and the setters allow partial
 * rules that are filled in later. addCondition grows any part by AND-ing a new test onto the
 * existing one, or by adopting the test when that part is still null. Two nested types adapt
 * filters and method matchers into these test kinds.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Objects;

/**
 * Holds the definition of a transformation rule. It is made of four parts:
 * <ol>
 * <li> 1. The matcher is a {@link TransactionMatcher} instance.</li>
 * <li> 2. The scope is an {@link ClassFilter} instance.</li>
 * <li> 3. The filter is a {@link BaseMatcher} instance</li>
 * <li> 4. The origin is a {@link MatchCondition} instance.</li>
 * </ol>
 * The full constructor requires all four parts.
 */
public class TransformRule {
    private static final String[] strings;

    static {
        // Five texts are built at class load, each by XOR-ing a literal's characters with a mask
        // that cycles through five values. Entry 0 is the constructor's missing-argument message,
        // and entries 1 to 4 frame the toString output.
        String[] decoded = new String[5];
        char[] chars0 = "".toCharArray();
        int length0 = chars0.length;
        char[] buffer0 = chars0;
        for (int index0 = 0; (length0 = length0) > index0; index0++) {
            char[] target0 = buffer0;
            int position0 = index0;
            char c = target0[position0];
            int mask0;
            switch (index0 % 5) {
                case 0: mask0 = 29; break;
                case 1: mask0 = 125; break;
                case 2: mask0 = 5; break;
                case 3: mask0 = 89; break;
                default: mask0 = 100; break;
            }
            target0[position0] = (char) (c ^ mask0);
        }
        String text0 = new String(buffer0).intern();
        int end0 = length0;
        decoded[0] = text0;
        char[] chars1 = "".toCharArray();
        int length1 = chars1.length;
        char[] buffer1 = chars1;
        for (int index1 = 0; (length1 = length1) > index1; index1++) {
            char[] target1 = buffer1;
            int position1 = index1;
            char c = target1[position1];
            int mask1;
            switch (index1 % 5) {
                case 0: mask1 = 29; break;
                case 1: mask1 = 125; break;
                case 2: mask1 = 5; break;
                case 3: mask1 = 89; break;
                default: mask1 = 100; break;
            }
            target1[position1] = (char) (c ^ mask1);
        }
        String text1 = new String(buffer1).intern();
        int end1 = length1;
        decoded[1] = text1;
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        char[] buffer2 = chars2;
        for (int index2 = 0; (length2 = length2) > index2; index2++) {
            char[] target2 = buffer2;
            int position2 = index2;
            char c = target2[position2];
            int mask2;
            switch (index2 % 5) {
                case 0: mask2 = 29; break;
                case 1: mask2 = 125; break;
                case 2: mask2 = 5; break;
                case 3: mask2 = 89; break;
                default: mask2 = 100; break;
            }
            target2[position2] = (char) (c ^ mask2);
        }
        String text2 = new String(buffer2).intern();
        int end2 = length2;
        decoded[2] = text2;
        char[] chars3 = "".toCharArray();
        int length3 = chars3.length;
        char[] buffer3 = chars3;
        for (int index3 = 0; (length3 = length3) > index3; index3++) {
            char[] target3 = buffer3;
            int position3 = index3;
            char c = target3[position3];
            int mask3;
            switch (index3 % 5) {
                case 0: mask3 = 29; break;
                case 1: mask3 = 125; break;
                case 2: mask3 = 5; break;
                case 3: mask3 = 89; break;
                default: mask3 = 100; break;
            }
            target3[position3] = (char) (c ^ mask3);
        }
        String text3 = new String(buffer3).intern();
        int end3 = length3;
        decoded[3] = text3;
        char[] chars4 = "".toCharArray();
        int length4 = chars4.length;
        char[] buffer4 = chars4;
        for (int index4 = 0; (length4 = length4) > index4; index4++) {
            char[] target4 = buffer4;
            int position4 = index4;
            char c = target4[position4];
            int mask4;
            switch (index4 % 5) {
                case 0: mask4 = 29; break;
                case 1: mask4 = 125; break;
                case 2: mask4 = 5; break;
                case 3: mask4 = 89; break;
                default: mask4 = 100; break;
            }
            target4[position4] = (char) (c ^ mask4);
        }
        String text4 = new String(buffer4).intern();
        int end4 = length4;
        decoded[4] = text4;
        strings = decoded;
    }
    /**
     * Class test; later addCondition calls wrap it in AndMatcher.
     */
    private TransactionMatcher matcher;

    private ClassFilter scope;

    private MatchCondition origin;

    /**
     * Method filter; getFilter and getMethodMatcher both return it.
     */
    private BaseMatcher filter;
    /**
     * Set by no constructor and ignored by equals, hashCode and toString; only the protected
     * setter writes it.
     */
    private String className;

    /**
     * Leaves every part null. equals, hashCode and toString cope with null parts, but callers of
     * the getters must expect null until the parts are set.
     */
    public TransformRule() {

    }

    public TransformRule(TransactionMatcher matcher,
                         ClassFilter packageFilter,
                         MatchCondition matchCondition,
                         BaseMatcher methodFilter) {
        // Refuses the rule if any part is missing. The rule keeps the passed objects themselves,
        // not copies.
        if (matcher == null || matchCondition == null ||
            packageFilter == null || methodFilter == null)
            throw new IllegalArgumentException(strings[0]);
        this.matcher = matcher;
        this.origin = matchCondition;
        this.scope = packageFilter;
        this.filter = methodFilter;
    }

    public TransformRule(TransactionMatcher matcher, TransformRule scopeRule, MatchCondition matchCondition,
                         BaseMatcher methodFilter) {
        // Reuses another rule's scope. A null scopeRule throws NullPointerException, and a rule
        // whose scope is null fails the check in the main constructor.
        this(matcher, scopeRule.getScope(), matchCondition, methodFilter);
    }

    public void setMatcher(TransactionMatcher matcher) {
        this.matcher = matcher;
    }

    /**
     * This overload stores only the given method matcher's filter, as this rule's filter; the
     * matcher field stays as it was.
     */
    public void setMatcher(MethodMatcher methodMatcher) {
        this.filter = methodMatcher.getFilter();
    }

    public void setScope(ClassFilter scope) {
        this.scope = scope;
    }

    /**
     * This overload sets the origin, not the scope: the InterceptorState is stored as the
     * MatchCondition.
     */
    public void setScope(InterceptorState state) {
        this.origin = state;
    }

    public void setOrigin(MatchCondition origin) {
        this.origin = origin;
    }

    public void setFilter(BaseMatcher filter) {
        this.filter = filter;
    }

    public String getClassName() {
        return className;
    }

    protected void setClassName(String className) {
        this.className = className;
    }

    public void addCondition(TransactionMatcher condition) {
        // The first call adopts the condition as it is, and later calls nest. Adding c1 and then
        // c2 to matcher m gives AndMatcher(AndMatcher(m, c1), c2).
        this.matcher = this.matcher == null ? condition : new AndMatcher(this.matcher, condition);
    }

    public void addCondition(ClassFilter condition) {
        // Same pattern as for the matcher, using AndCondition2 here, AndCondition for the origin
        // and BothMatcher for the method filter.
        this.scope = this.scope == null ? condition : new AndCondition2(this.scope, condition);
    }

    public void addCondition(MatchCondition condition) {
        this.origin = this.origin == null ? condition : new AndCondition(this.origin, condition);
    }

    public void addCondition(BaseMatcher condition) {
        this.filter = this.filter == null ? condition : new BothMatcher(this.filter, condition);
    }

    /**
     * Adds the class test of another rule (its class matcher and origin condition) as a condition of this one.
     */
    public void addCondition(MethodMatcher rule) {
        // Wraps the method matcher so that it lands in the origin part through the MatchCondition
        // overload.
        addCondition(new RuleCondition(rule));
    }

    public TransactionMatcher getMatcher() {
        return this.matcher;
    }

    public MatchCondition getOrigin() {
        return this.origin;
    }

    public ClassFilter getScope() {
        return this.scope;
    }

    public BaseMatcher getFilter() {
        return this.filter;
    }

    public BaseMatcher getMethodMatcher() {
        return this.filter;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TransformRule))
            return false;
        TransformRule other = (TransformRule) o;
        // Compares the four tests with null-safe equals; className is not compared, so rules that
        // differ only there are equal.
        return Objects.equals(other.matcher, this.matcher) &&
               Objects.equals(other.scope, this.scope) &&
               Objects.equals(other.origin, this.origin) &&
               Objects.equals(other.filter, this.filter);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, folded in order from the seed 17; a null part
        // contributes 0.
        int h = 17;
        h = 37 * h + Objects.hashCode(this.matcher);
        h = 37 * h + Objects.hashCode(this.scope);
        h = 37 * h + Objects.hashCode(this.origin);
        h = 37 * h + Objects.hashCode(this.filter);
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The scope is printed only when it is present, and the filter is always printed, as null
        // if unset; the matcher and the origin are not printed.
        if (this.scope != null)
            sb.append(strings[2]).append(this.scope.toString())
                    .append(strings[1]);
        sb.append(strings[4]).append(this.filter)
                .append(strings[3]);
        return sb.toString();
    }

    /**
     * Method filter that matches when both of its filters match.
     */
    private static final class BothMatcher extends BaseMatcher {

        private final BaseMatcher first;
        private final BaseMatcher second;

        BothMatcher(BaseMatcher first, BaseMatcher second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean matches(ClassCandidate candidate) {
            // Short-circuits, so the second filter is not called when the first one fails.
            return first.matches(candidate) && second.matches(candidate);
        }

        @Override
        public boolean equals(Object o) {
            // Order-sensitive: BothMatcher(a, b) does not equal BothMatcher(b, a) unless a equals
            // b.
            return o instanceof BothMatcher && ((BothMatcher) o).first.equals(first) && ((BothMatcher) o).second.equals(second);
        }

        @Override
        public int hashCode() {
            // Computes 37 * h1 + h2, keeping the same operand order as equals.
            return 37 * first.hashCode() + second.hashCode();
        }

        @Override
        public String toString() {
            return first + " and " + second;
        }
    }

    /**
     * The class test of a method matcher, as an origin condition.
     */
    private static final class RuleCondition extends MatchCondition {

        private final MethodMatcher rule;

        RuleCondition(MethodMatcher rule) {
            this.rule = rule;
        }

        @Override
        public boolean matches(ClassContext cc, ClassContext2 classInfo, ClassHierarchyInfo hierarchyInfo) {
            // Hands all three arguments to the method matcher, so the origin holds exactly when
            // that matcher matches the class.
            return rule.matches(cc, classInfo, hierarchyInfo);
        }

        @Override
        public boolean equals(Object o) {
            // Two wrappers are equal when they wrap equal method matchers; hashCode and toString
            // also defer to the wrapped matcher.
            return o instanceof RuleCondition && ((RuleCondition) o).rule.equals(rule);
        }

        @Override
        public int hashCode() {
            return rule.hashCode();
        }

        @Override
        public String toString() {
            return rule.toString();
        }
    }
}
