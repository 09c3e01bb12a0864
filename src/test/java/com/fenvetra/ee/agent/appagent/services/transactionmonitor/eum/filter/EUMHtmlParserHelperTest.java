package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumRequestState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class EUMHtmlParserHelperTest {

    private static EUMHtmlParser.MyCharBuffer page(String html) {
        EUMHtmlParser.MyCharBuffer buffer = new EUMHtmlParser.MyCharBuffer(4);
        buffer.append(html);
        return buffer;
    }

    private static IEndUserMonitoringDelegate delegate(final boolean valid, final boolean header, final boolean footer) {
        return new IEndUserMonitoringDelegate() {
            public boolean doInjectHeader() { return header; }
            public void filterStart() { }
            public void filterEnd() { }
            public boolean doInjectFooter() { return footer; }
            public boolean isValidTransaction() { return valid; }
            public String getHeader() { return "[H]"; }
            public String getFooter() { return "[F]"; }
        };
    }

    @Test
    void injectsHeaderAfterHeadTagAndFooterBeforeLastBodyEnd() {
        String html = "<HTML><Head lang=\"en\"><title>t</title></head><body>x</BODY></html>";
        assertEquals("<HTML><Head lang=\"en\">[H]<title>t</title></head><body>x[F]</BODY></html>",
                EUMHtmlParserHelper.render(page(html), delegate(true, true, true)));
    }

    @Test
    void leavesPageAloneOutsideAMonitoredRequest() {
        String html = "<html><head></head><body></body></html>";
        assertEquals(html, EUMHtmlParserHelper.render(page(html), delegate(false, true, true)));
    }

    @Test
    void injectsOnlyWhatTheDelegateAllowsAndCopesWithMissingTags() {
        assertEquals("<html><head></head><body>[F]</body></html>",
                EUMHtmlParserHelper.render(page("<html><head></head><body></body></html>"), delegate(true, false, true)));
        assertEquals("plain text", EUMHtmlParserHelper.render(page("plain text"), delegate(true, true, true)));
    }

    @Test
    void footerKeepsTheRequestNameInsideItsScriptString() {
        EumRequestState state = new EumRequestState();
        state.setName("/shop/o'brien");
        StringBuilder footer = new StringBuilder();
        state.appendFooter(footer);

        String value = footer.substring(footer.indexOf("='") + 2, footer.lastIndexOf("';</script>"));
        assertFalse(value.contains("'"), value);
    }
}
