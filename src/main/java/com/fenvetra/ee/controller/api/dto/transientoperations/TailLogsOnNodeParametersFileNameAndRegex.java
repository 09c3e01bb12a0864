package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class TailLogsOnNodeParametersFileNameAndRegex implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String fullFileNameWithPath;
    private String regex;

    public String getFullFileNameWithPath() {
        return this.fullFileNameWithPath;
    }

    public String getRegex() {
        return this.regex;
    }
}
