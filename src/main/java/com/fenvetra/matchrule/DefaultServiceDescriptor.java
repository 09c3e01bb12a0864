package com.fenvetra.matchrule;

public class DefaultServiceDescriptor implements ServiceDescriptor {
}
