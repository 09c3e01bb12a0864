package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Servlet filter placed in front of the application that injects the end user monitoring header and footer
 * into HTML pages.
 */
public class EUMInjectedFilter implements Filter {
    private static final String HTML_TYPE = "text/html";
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String DEFAULT_ENCODING = "ISO-8859-1";

    public void init(FilterConfig filterConfig) {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        IEndUserMonitoringDelegate delegate = EUMFilterHelper.getDelegate();
        if (delegate == null || !(response instanceof HttpServletResponse)) {
            chain.doFilter(request, response);
            return;
        }
        delegate.filterStart();
        try {
            MyHttpServletResponse wrapped = new MyHttpServletResponse((HttpServletResponse) response);
            chain.doFilter(request, wrapped);
            wrapped.getOutput().finish(delegate);
        } finally {
            delegate.filterEnd();
        }
    }

    static boolean isHtml(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith(HTML_TYPE);
    }

    public static class OutputDelegate extends Writer {
        private final HttpServletResponse response;
        private final EUMHtmlParser.MyCharBuffer parser = new EUMHtmlParser.MyCharBuffer(4096);
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private Boolean html;
        private boolean usingWriter;
        private boolean usingStream;
        private boolean finished;

        OutputDelegate(HttpServletResponse response) {
            this.response = response;
        }

        boolean isHtml() {
            if (this.html == null) {
                this.html = EUMInjectedFilter.isHtml(this.response.getContentType());
            }
            return this.html;
        }

        @Override
        public void write(char[] chars, int offset, int length) throws IOException {
            this.usingWriter = true;
            if (isHtml() && !this.finished) {
                this.parser.append(chars, offset, length);
            } else {
                this.response.getWriter().write(chars, offset, length);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        void writeByte(int b) throws IOException {
            this.usingStream = true;
            if (isHtml() && !this.finished) {
                this.bytes.write(b);
            } else {
                this.response.getOutputStream().write(b);
            }
        }

        void writeBytes(byte[] data, int offset, int length) throws IOException {
            this.usingStream = true;
            if (isHtml() && !this.finished) {
                this.bytes.write(data, offset, length);
            } else {
                this.response.getOutputStream().write(data, offset, length);
            }
        }

        void finish(IEndUserMonitoringDelegate delegate) throws IOException {
            if (this.finished) {
                return;
            }
            this.finished = true;
            if (this.html == null || !this.html) {
                return;
            }
            String encoding = this.response.getCharacterEncoding();
            if (encoding == null) {
                encoding = DEFAULT_ENCODING;
            }
            if (this.usingStream) {
                this.parser.append(this.bytes.toString(encoding));
            }
            String page = EUMHtmlParserHelper.render(this.parser, delegate);
            if (this.usingWriter) {
                PrintWriter writer = this.response.getWriter();
                writer.write(page);
                writer.flush();
            } else if (this.usingStream) {
                ServletOutputStream out = this.response.getOutputStream();
                out.write(page.getBytes(encoding));
                out.flush();
            }
        }
    }

    public static class MyServletResponseWrapper extends HttpServletResponseWrapper {
        private final OutputDelegate output;
        private PrintWriter writer;
        private ServletOutputStream stream;

        public MyServletResponseWrapper(HttpServletResponse response) {
            super(response);
            this.output = new OutputDelegate(response);
        }

        OutputDelegate getOutput() {
            return this.output;
        }

        @Override
        public PrintWriter getWriter() {
            if (this.writer == null) {
                this.writer = new MyPrintWriter(this.output);
            }
            return this.writer;
        }

        @Override
        public ServletOutputStream getOutputStream() {
            if (this.stream == null) {
                this.stream = new MyServletOutputStream(this.output);
            }
            return this.stream;
        }

        @Override
        public void flushBuffer() throws IOException {
            if (this.writer != null) {
                this.writer.flush();
            }
            if (!this.output.isHtml()) {
                super.flushBuffer();
            }
        }

        @Override
        public void setContentLength(int length) {
            if (!isHtml(getContentType())) {
                super.setContentLength(length);
            }
        }

        @Override
        public void setContentLengthLong(long length) {
            if (!isHtml(getContentType())) {
                super.setContentLengthLong(length);
            }
        }
    }

    public static class MyHttpServletResponse extends MyServletResponseWrapper {

        public MyHttpServletResponse(HttpServletResponse response) {
            super(response);
        }

        @Override
        public void setHeader(String name, String value) {
            if (!CONTENT_LENGTH.equalsIgnoreCase(name) || !isHtml(getContentType())) {
                super.setHeader(name, value);
            }
        }

        @Override
        public void addHeader(String name, String value) {
            if (!CONTENT_LENGTH.equalsIgnoreCase(name) || !isHtml(getContentType())) {
                super.addHeader(name, value);
            }
        }

        @Override
        public void setIntHeader(String name, int value) {
            if (!CONTENT_LENGTH.equalsIgnoreCase(name) || !isHtml(getContentType())) {
                super.setIntHeader(name, value);
            }
        }
    }

    public static class MyPrintWriter extends PrintWriter {

        public MyPrintWriter(OutputDelegate output) {
            super(output);
        }
    }

    public static class MyServletOutputStream extends ServletOutputStream {
        private final OutputDelegate output;

        public MyServletOutputStream(OutputDelegate output) {
            this.output = output;
        }

        @Override
        public void write(int b) throws IOException {
            this.output.writeByte(b);
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            this.output.writeBytes(data, offset, length);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setWriteListener(WriteListener listener) {
            try {
                listener.onWritePossible();
            } catch (IOException e) {
                listener.onError(e);
            }
        }
    }
}
