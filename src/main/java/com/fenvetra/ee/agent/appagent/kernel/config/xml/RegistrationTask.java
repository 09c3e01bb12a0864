package com.fenvetra.ee.agent.appagent.kernel.config.xml;

class RegistrationTask implements Runnable {
    private final AgentConfiguration configuration;

    RegistrationTask(AgentConfiguration configuration) {
        this.configuration = configuration;
    }

    public void run() {
        RegistrationState context = (RegistrationState) configuration.getConfigurationContext();
        if (context.isStopped() || context.isRegistrationComplete()) {
            return;
        }
        if (configuration.registerWithController(context)) {
            context.registrationSucceeded();
        } else {
            context.scheduleRetries();
        }
    }
}
