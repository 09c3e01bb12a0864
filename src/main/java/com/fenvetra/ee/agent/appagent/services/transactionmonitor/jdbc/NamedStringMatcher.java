/*
 * Pairs a name with a StringMatch rule and tests call names against that rule. The rule is
 * supplied after construction through setMatch, so calling matches before setMatch throws
 * NullPointerException. toString joins fixed texts with the single-quoted name and the rule.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class NamedStringMatcher {
    private String name;
    private StringMatch match;

    private static final String[] texts;

    static {
        // Each of the three literals is XORed in place with a five-value key chosen by index
        // modulo 5, then interned into texts.
        String[] encoded = {"", "", ""};
        String[] decoded = new String[3];
        for (int n = 0; n < encoded.length; n++) {
            char[] arr = encoded[n].toCharArray();
            for (int i = 0;i<arr.length;i++) {

                arr[i] = (char) (arr[i] ^ (i % 5 == 0 ? 19 :
                        i % 5 == 1 ? 1 :
                                i % 5 == 2 ? 89 :
                                        i % 5 == 3 ? 107 : 33));
            }
            decoded[n] = (new String(arr)).intern();
        }
        texts = decoded;
    }

    public NamedStringMatcher(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public boolean matches(String callName){
        return match.matchString(callName);
    }

    public void setMatch(StringMatch match){
        this.match = match;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(texts[1]);
        // The order is texts[1], texts[0], the quoted name, texts[2], the match, then a closing
        // brace. An unset match appears as null.
        sb.append(texts[0]).append(name).append('\'');
        sb.append(texts[2]).append(match);
        sb.append('}');
        return sb.toString();
    }
}
