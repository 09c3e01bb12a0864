package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

/**
 * A fixed piece of text in a URI template.
 */
public class LiteralSegment extends TemplateSegment {
    private final String text;

    public LiteralSegment(String text) {
        super(null);
        this.text = text;
    }

    @Override
    public void appendTo(HttpRequestContext context, StringBuilder builder) {
        builder.append(this.text);
    }

    @Override
    public String toString() {
        return this.text;
    }
}
