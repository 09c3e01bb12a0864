package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OCISQLDenormalizerTest {

    @Test
    void namedBindsAreReplacedOutsideLiteralsOnly() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(":id", "42");
        params.put(":\"Name\"", "bob");
        params.put(":x", "never");

        assertEquals("select a from t where id = '42' and n = 'bob' and s = 'a:x''b:x' and z = ",
                OCISQLDenormalizer.denormalize(
                        "select a from t where id = :id and n = :\"Name\" and s = 'a:x''b:x' and z = :unknown", params));
        assertEquals("update t set v = '42'", OCISQLDenormalizer.denormalize("update t set v = :id", params));
    }
}
