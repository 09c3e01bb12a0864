package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.spi.ControllerContext;

import java.io.File;

public interface BatchRequest extends ServerRequest {
    void addFile(File file);

    ControllerContext execute();
}
