package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestSnapshotElement;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestParameter;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SnapshotRequestDataTest {

    @Test
    void requestDataOfTheTransactionReachesTheSegmentThatIsSent() {
        TransactionContext2 transaction = new TransactionContext2(
                new BusinessTransaction2(1L, TransactionEntryPointType.SERVLET, "/checkout"));
        HTTPRequestParameter item = new HTTPRequestParameter();
        item.setName("item");
        HTTPRequestDataGathererConfig config = new HTTPRequestDataGathererConfig();
        config.setRequestParameters(item);
        transaction.setSnapshotData(Collections.singletonList(new RequestSnapshotElement(null, transaction,
                Collections.singletonList(config), new Request(), null)));
        Candidate candidate = new Candidate(transaction, "SLOW", null, null, null, "guid", "1");
        RequestSegmentData segment = new RequestSegmentData();

        SnapshotSender.fillRequestData(segment, candidate);

        assertEquals("42", NameValuePair.getByName(segment.getTransactionProperties(), "item").getValue());
    }

    /** The servlet request, which the agent itself reads through hidden method names. */
    private static class Request extends HttpRequestInfo {
        @Override
        public String getParameter(String name) {
            return "item".equals(name) ? "42" : null;
        }
    }
}
