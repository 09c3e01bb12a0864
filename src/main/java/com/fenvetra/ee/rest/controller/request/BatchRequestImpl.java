package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BatchRequestImpl extends RequestBase implements BatchRequest {
    static final String NAME = "batch";

    private final List<NameValuePair> params;
    private final List<File> files = new ArrayList<File>();

    public BatchRequestImpl(String host, int port, String machineId, AgentLogger logger, List<NameValuePair> params) {
        super(host, port, machineId, logger);
        this.params = params == null ? new ArrayList<NameValuePair>() : params;
    }

    protected String getRequestName() {
        return NAME;
    }

    protected void writePayload(RequestXml xml) {
        for (NameValuePair param : this.params) {
            xml.attribute(param.getName(), param.getValue());
        }
        for (File file : this.files) {
            Map<String, Object> attributes = new LinkedHashMap<String, Object>();
            attributes.put("name", file.getName());
            try {
                attributes.put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
            } catch (IOException e) {
                attributes.put("error", e.getMessage());
            }
            xml.child("file", attributes);
        }
    }

    public void addFile(File file) {
        this.files.add(file);
    }

    public ControllerContext execute() {
        return exchange();
    }
}
