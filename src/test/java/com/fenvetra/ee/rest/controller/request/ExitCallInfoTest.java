package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.CompressedData;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExitCallInfoTest {

    @Test
    void compressedResolutionInfoIsDecodedOnRead() throws Exception {
        UnresolvedBackendCallInfo call = new UnresolvedBackendCallInfo();
        call.setId(9L);
        call.setDisplayName("orders-db");
        call.setResolutionInfo(new NodeResolutionInfo(TransactionExitPointType.JDBC, "MYSQL",
                new NameValuePair[]{new NameValuePair("HOST", "db1")}));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new UnresolvedBackendCallInfo[]{call});
        out.close();

        ExitCallInfo info = new ExitCallInfo();
        info.setCompressedResolutionInfo(new CompressedData(bytes.toByteArray()));
        UnresolvedBackendCallInfo[] decoded = info.getResolutionInfo();

        assertEquals(1, decoded.length);
        assertEquals("orders-db", decoded[0].getDisplayName());
        assertEquals(TransactionExitPointType.JDBC, decoded[0].getResolutionInfo().getExitPointType());
        assertEquals(0, new ExitCallInfo().getCrossAppResolutionInfo().length);
    }

    @Test
    void corruptDataIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> ResolutionInfoDecoder.decompress(10, 3, new byte[]{1, 2, 3}));
    }
}
