package com.fenvetra.ee.agent.appagent.services;

interface KeyPairAware {
}
