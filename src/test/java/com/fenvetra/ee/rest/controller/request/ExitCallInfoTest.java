package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.spi.ControllerContext;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.Deflater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExitCallInfoTest {

    private static final LoggerAdapter LOG = new LoggerAdapter(Logger.getLogger(ExitCallInfoTest.class));

    @Test
    void compressedResolutionInfoOfTheConfigReplyIsDecodedOnRead() throws Exception {
        UnresolvedBackendCallInfo call = new UnresolvedBackendCallInfo();
        call.setId(9L);
        call.setDisplayName("orders-db");
        call.setResolutionInfo(new NodeResolutionInfo(TransactionExitPointType.JDBC, "MYSQL",
                new NameValuePair[]{new NameValuePair("HOST", "db1")}));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new UnresolvedBackendCallInfo[]{call});
        out.close();

        Deflater deflater = new Deflater();
        deflater.setInput(bytes.toByteArray());
        deflater.finish();
        byte[] compressed = new byte[4096];
        int length = deflater.deflate(compressed);
        String reply = "<response success=\"true\"><appAgentExitCallInfo><exitCallInfo originalLength=\"" + bytes.size()
                + "\" compressedLength=\"" + length + "\" compressedResolutionInfo=\""
                + Base64.getEncoder().encodeToString(Arrays.copyOf(compressed, length)) + "\"/></appAgentExitCallInfo></response>";

        ExitCallInfo info = new ExecRequestImpl(new ControllerContext(reply), LOG).getAppAgentExitCallInfo().getExitCallInfo();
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
