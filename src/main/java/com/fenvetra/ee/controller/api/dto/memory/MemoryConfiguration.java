package com.fenvetra.ee.controller.api.dto.memory;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class MemoryConfiguration implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
}
