package com.fenvetra.ee.rest;

public enum RESTArgumentType {
    STRING
}
