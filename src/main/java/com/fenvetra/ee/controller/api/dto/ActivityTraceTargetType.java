package com.fenvetra.ee.controller.api.dto;

public enum ActivityTraceTargetType {
    CACHE_ACCESSOR,
    COLLECTION_ADD_ACCESSOR,
    CONSTRUCTOR_ACCESSOR,
    MAP_PUT_ACCESSOR
}
