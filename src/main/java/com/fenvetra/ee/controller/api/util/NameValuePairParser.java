package com.fenvetra.ee.controller.api.util;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public final class NameValuePairParser {
    static final String PAIR_SEPARATOR = ";";
    static final char VALUE_SEPARATOR = '=';

    private NameValuePairParser() {
    }

    public static NameValuePair[] parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (String token : text.split(PAIR_SEPARATOR)) {
            String pair = token.trim();
            if (pair.length() == 0) {
                continue;
            }
            int index = pair.indexOf(VALUE_SEPARATOR);
            if (index < 0) {
                pairs.add(new NameValuePair(pair, (String) null));
            } else {
                pairs.add(new NameValuePair(pair.substring(0, index).trim(), pair.substring(index + 1).trim()));
            }
        }
        return pairs.toArray(new NameValuePair[pairs.size()]);
    }
}
