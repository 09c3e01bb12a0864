package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XmlJavaBindingConfig;

public class ServletMatchRule extends IMatchPointRule {
    private static final long serialVersionUID = 1L;
    private StringMatch uri;
    private HttpMethod httpMethod;
    private StringMatch host;
    private StringMatch port;
    private StringMatch hostIp;
    private HTTPParameterMatchData[] parameters;
    private HTTPParameterMatchData[] headers;
    private CookieMatchData[] cookies;
    private StringMatch className;
    private StringMatch servletName;
    private MethodTransactionSplitConfig methodSplitConfig;
    private XPathExpressionConfig[] xpathExpressionConfig;
    private XmlJavaBindingConfig xmlJavaBindingConfig;

    public StringMatch getUri() {
        return this.uri;
    }

    public void setUri(StringMatch uri) {
        this.uri = uri;
    }

    public HttpMethod getHttpMethod() {
        return this.httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public StringMatch getHost() {
        return this.host;
    }

    public void setHost(StringMatch host) {
        this.host = host;
    }

    public StringMatch getPort() {
        return this.port;
    }

    public void setPort(StringMatch port) {
        this.port = port;
    }

    public void setHostIp(StringMatch hostIp) {
        this.hostIp = hostIp;
    }

    public HTTPParameterMatchData[] getParameters() {
        return this.parameters;
    }

    public void setParameters(HTTPParameterMatchData[] parameters) {
        this.parameters = parameters;
    }

    public HTTPParameterMatchData[] getHeaders() {
        return this.headers;
    }

    public void setHeaders(HTTPParameterMatchData[] headers) {
        this.headers = headers;
    }

    public CookieMatchData[] getCookies() {
        return this.cookies;
    }

    public void setCookies(CookieMatchData[] cookies) {
        this.cookies = cookies;
    }

    public StringMatch getClassName() {
        return this.className;
    }

    public void setClassName(StringMatch className) {
        this.className = className;
    }

    public StringMatch getServletName() {
        return this.servletName;
    }

    public void setServletName(StringMatch servletName) {
        this.servletName = servletName;
    }

    public MethodTransactionSplitConfig getMethodSplitConfig() {
        return this.methodSplitConfig;
    }

    public XPathExpressionConfig[] getXpathExpressionConfig() {
        return this.xpathExpressionConfig;
    }

    public XmlJavaBindingConfig getXmlJavaBindingConfig() {
        return this.xmlJavaBindingConfig;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[uri=" + this.uri + ", method=" + this.httpMethod + ", host=" + this.host
                + ", port=" + this.port + ", class=" + this.className + ", servlet=" + this.servletName + "]";
    }

    public enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE,
        HEAD,
        OPTIONS,
        TRACE,
        PATCH
    }
}
