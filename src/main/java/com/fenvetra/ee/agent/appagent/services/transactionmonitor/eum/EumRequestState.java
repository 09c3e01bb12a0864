package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;

public class EumRequestState extends EumRequestContext {
    private EUMConstants.ContextInitType initType;
    private boolean contextInitialized;
    private boolean injectionEnabled;
    private boolean headerInjected;
    private boolean headerSkipped;
    private boolean footerInjected;

    public boolean isContextInitialized() {
        return this.contextInitialized;
    }

    public void initContext(EUMConstants.ContextInitType type) {
        this.initType = type;
        this.contextInitialized = true;
        this.injectionEnabled = EumConfigManager.getInstance().isAutomatic();
        this.headerInjected = false;
        this.headerSkipped = false;
        this.footerInjected = false;
        begin(getName());
    }

    public void updateFromRequest(Object request, Object response) {
        setName(ReflectiveRequestAccessor.getInstance().getUrl(request));
        this.injectionEnabled = this.injectionEnabled && response != null;
    }

    public void exitContext() {
        this.contextInitialized = false;
        this.initType = null;
        reset();
    }

    public boolean isInjectionEnabled() {
        return this.injectionEnabled;
    }

    public void setInjectionEnabled(boolean injectionEnabled) {
        this.injectionEnabled = injectionEnabled;
    }

    public boolean isHeaderInjected() {
        return this.headerInjected;
    }

    public boolean isHeaderSkipped() {
        return this.headerSkipped;
    }

    public void markHeaderSkipped() {
        this.headerSkipped = true;
    }

    public boolean isFooterInjected() {
        return this.footerInjected;
    }

    public void markFooterInjected() {
        this.footerInjected = true;
    }

    public String getHeader() {
        this.headerInjected = true;
        return "<script type=\"text/javascript\">window['eum-start-time']=new Date().getTime();</script>";
    }

    public void appendFooter(StringBuilder footer) {
        footer.append("<script type=\"text/javascript\">window['eum-request']='");
        appendJsEscaped(footer, describe(new StringBuilder()));
        footer.append("';</script>");
    }

    private static void appendJsEscaped(StringBuilder out, CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == (char) 0x2028 || c == (char) 0x2029) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
    }
}
