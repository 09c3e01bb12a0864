package com.fenvetra.ee.agent.appagent.services;

interface HandlerProvider extends ConfigProvider {
}
