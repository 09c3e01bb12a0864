package com.fenvetra.matchrule;

public interface ServiceDescriptor {
}
