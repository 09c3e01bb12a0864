package com.fenvetra.ee.controller.api.dto;

public class DotNetErrorConfiguration extends ErrorConfiguration {
    private static final long serialVersionUID = 1L;
}
