package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.resolver.ComponentResolver;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;

public class RegistrationState implements ConfigurationContext {
    static final long RETRY_INTERVAL_SECONDS = 60L;

    public interface State {
        void enter(RegistrationState context);
    }

    private final AgentConfiguration configuration;
    private volatile State state = new PendingState();
    private volatile LifeCycleManager lifeCycleManager;
    private volatile boolean registered;
    private volatile boolean reregistering = true;
    private volatile boolean componentRenamed;
    private volatile boolean stopped;
    private volatile ReregisterNodeTicket reregisterTicket;
    private volatile ScheduledTask retryTask;

    RegistrationState(AgentConfiguration configuration) {
        this.configuration = configuration;
    }

    public State getState() {
        return state;
    }

    public ComponentResolver getComponent() {
        return new ComponentResolver(configuration.getApplicationName(), configuration.getComponentName(),
                configuration.getComponentNodeName(), configuration.isSelfService());
    }

    public boolean isRegistrationPending() {
        return !registered;
    }

    public boolean isRegistrationComplete() {
        return registered;
    }

    public ReregisterNodeTicket getReregisterTicket() {
        return reregisterTicket;
    }

    public boolean isReregisterRequired() {
        return reregistering;
    }

    public void setReregistering(boolean reregistering) {
        this.reregistering = reregistering;
        if (!reregistering) {
            this.reregisterTicket = null;
        }
    }

    void setComponentRenamed(boolean renamed) {
        this.componentRenamed = renamed;
        if (renamed) {
            this.reregistering = true;
        }
    }

    void setLifeCycleManager(LifeCycleManager lifeCycleManager) {
        this.lifeCycleManager = lifeCycleManager;
    }

    void sendEvent(AgentEventData event) {
        LifeCycleManager manager = lifeCycleManager;
        if (manager != null && manager.getChannelManager() != null) {
            manager.getChannelManager().getAgentServices().publishEvent(event);
        }
    }

    synchronized void registrationSucceeded() {
        if (!registered) {
            registered = true;
            enter(new InitializedState());
        }
    }

    synchronized void stop() {
        stopped = true;
        cancelRetries();
    }

    boolean isStopped() {
        return stopped;
    }

    private synchronized void enter(State next) {
        state = next;
        next.enter(this);
    }

    synchronized void scheduleRetries() {
        if (retryTask == null && !stopped && !registered) {
            retryTask = com.fenvetra.ee.agent.configuration.AgentConfiguration.getScheduler().scheduleWithFixedDelay(new AgentConfiguration.RegistrationTask(configuration),
                    RETRY_INTERVAL_SECONDS, RETRY_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
        }
    }

    synchronized void cancelRetries() {
        if (retryTask != null) {
            retryTask.cancel(false);
            retryTask = null;
        }
    }

    private static final class PendingState implements State {
        public void enter(RegistrationState context) {
            context.scheduleRetries();
        }

        @Override
        public String toString() {
            return "pending";
        }
    }

    @Override
    public String toString() {
        return "registration " + state + (componentRenamed ? ", component renamed" : "");
    }
}
