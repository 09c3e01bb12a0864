package com.fenvetra.matchrule;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class OotbExitPoints {
    private static final List<Map<String, List<CustomExitPointDefinition>>> DEFINITIONS =
            new ArrayList<Map<String, List<CustomExitPointDefinition>>>();
    private static final List<Map<String, List<CustomExitPointDefinition>>> TURBO_DEFINITIONS =
            new ArrayList<Map<String, List<CustomExitPointDefinition>>>();

    private OotbExitPoints() {
    }

    public static List<Map<String, List<CustomExitPointDefinition>>> getDefinitions() {
        return DEFINITIONS;
    }

    public static List<Map<String, List<CustomExitPointDefinition>>> getTurboDefinitions() {
        return TURBO_DEFINITIONS;
    }
}
