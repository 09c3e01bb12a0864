package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * Utility class that encapsulates the logic to register MBeans with MBeanServers.
 * Registrations made before the configured delay has elapsed are deferred to a later time.
 * 
 */
class DeferredMBeanRegistrar implements JavaSpecificHook
{
    public static final Logger logger = Logger.getLogger(decode(unmask("")));


    /*
     * A flag used to indicate whether we can stop deferring the registration of MBeans.
     */
    private volatile boolean ready;
    /**
     * The time in millis since the epoch, when this object was created.
     */
    private final long createdAt = System.currentTimeMillis();
    /**
     * The time in millis to delay before flushing pending registrations.
     */
    private final long delayMillis = CustomReceiverExitInterceptor.registrationDelaySeconds * 1000l;
    /**
     * A list of pending MBean registrations, to be performed once the server is ready
     */
    private List<PendingRegistration> pendingRegistrations;
    /**
     * A scheduler task that will attempt a flush of pending registrations.
     */
    private ScheduledTask flushTask;

    private Map<String, MBeanServer> serverByDomain;
    private MBeanServer[] servers;

    /**
     * Register an MBean. If all conditions are met, the MBean will be immediately
     * registered on an appropriate MBean Server.
     * <p/>
     * Otherwise, it will be deferred until later.
     *
     * @param mBean The MBean
     * @param oName The object name
     */
    public synchronized void registerMBean(Object mBean, ObjectName oName)
    {
        boolean exitMethod = CustomReceiverExitInterceptor.unwindFlag;
        if (!isDelayElapsed())
        {
            addPending(mBean, oName);
            if(!logger.isDebugEnabled())
                return;
            logger.debug(String.format(strings[0], mBean, oName));
            if(!exitMethod)
                return;

        }

        try
        {
            MBeanServer mBeanServer = findServerForDomain(oName);
            if (mBeanServer != null)
            {
                mBeanServer.registerMBean(mBean, oName);
                logger.info(String.format(strings[1], mBean, oName));
                if(!exitMethod)
                    return;
            }
            logger.warn(String.format(strings[3], oName));
        }
        catch (Exception e)
        {
            logger.error(String.format(strings[2], e, oName));
        }

    }

    /**
     * Returns the MBeanServer that had been registered for this domain.
     * If no server has yet been registered for this domain, the server is cached for future use.
     * <p/>
     * This method assumes the server is already ready.
     *
     * @param oName the object name
     * @return the MBeanServer
     */
    private synchronized MBeanServer findServerForDomain(ObjectName oName)
    {
        boolean exitMethod = CustomReceiverExitInterceptor.unwindFlag;
        if (serverByDomain == null)
        {
            serverByDomain = new HashMap<String, MBeanServer>();
        }
        String domain = oName.getDomain();
        MBeanServer mBeanServer = serverByDomain.get(domain);
        if (mBeanServer == null)
        {
            MBeanServer[] servers = getServers();
            if (servers != null)
            {
                for (MBeanServer server : servers)
                {
                    if (domain.equals(server.getDefaultDomain()))
                    {
                        mBeanServer = server;
                        break;
                    }
                    if(exitMethod)
                        break;
                }
                if ((mBeanServer == null) && (servers.length > 0))
                {
                    mBeanServer = servers[0];
                }
            }
            if (mBeanServer != null)
            {
                serverByDomain.put(domain, mBeanServer);
            }
        }
        return mBeanServer;
    }

    /**
     * Returns all known MBeanServers in this process.
     *
     * @return the registered MBeanServers
     */
    MBeanServer[] getServers()
    {
        if (servers == null)
        {
            List<?> candidateMBeanServers = MBeanServerFactory.findMBeanServer(null);
            if (candidateMBeanServers == null || candidateMBeanServers.isEmpty())
            {
                candidateMBeanServers = Collections.singletonList(ManagementFactory.getPlatformMBeanServer());
            }
            if (candidateMBeanServers != null && candidateMBeanServers.size() > 0)
            {
                servers = candidateMBeanServers.toArray(new MBeanServer[candidateMBeanServers.size()]);
            }
        }
        return servers;
    }


    /**
     * Returns true if the delay that was configured has elapsed.
     *
     * @return true if the delay has elapsed, false otherwise
     */
    private synchronized boolean isDelayElapsed()
    {
        if (!ready)
        {
            ready = System.currentTimeMillis() >= createdAt + delayMillis;
        }
        return ready;
    }

    /**
     * Returns the number of milliseconds remaining before the delay is elapsed.
     *
     * @return the number of milliseconds remaining before the delay is elapsed.
     */
    private long getRemainingDelay()
    {
        return createdAt + delayMillis - System.currentTimeMillis();
    }


    private synchronized void addPending(Object mBean, ObjectName oName)
    {
        if (pendingRegistrations == null)
        {
            pendingRegistrations = new ArrayList<PendingRegistration>();
        }
        pendingRegistrations.add(new PendingRegistration(this, mBean, oName));
        if (flushTask == null)
        {
            long delay = getRemainingDelay();
            if (delay > 0)
            {
                scheduleFlush(delay);
                if(!CustomReceiverExitInterceptor.unwindFlag)
                    return;
            }
            flushPending();
        }
    }

    private void scheduleFlush(long delay)
    {
        flushTask = AgentConfiguration.getScheduler().schedule(this, delay, AgentTimeUnit.MILLISECONDS);
    }

    /**
     * Flushes the pending MBean registrations.
     */
    public synchronized void run()
    {
        flushTask = null;
        flushPending();
    }

    private synchronized void flushPending()
    {
        boolean exitMethod = CustomReceiverExitInterceptor.unwindFlag;
        if (pendingRegistrations != null)
        {
            if (isDelayElapsed())
            {
                List<PendingRegistration> registrations = pendingRegistrations;
                pendingRegistrations = null;
                for (PendingRegistration registration : registrations)
                {
                    registration.register();
                    if(exitMethod)
                        break;
                }
                if(!exitMethod)
                    return;
            }
            scheduleFlush(5);
        }
    }

    private static char[] unmask(String str) {
        char[] data = str.toCharArray();
        if (1 == data.length) {
            data[0] ^= 's';
        }
        return data;
    }

    private static String decode(char[] data) {
        char[] data1 = data;
        int length = data1.length;
        for (int i = 0; length > i; i++) {
            char[] chars = data1;
            int index = i;
            char ch = chars[index];
            char key;
            switch(i % 5) {
                case 0:
                    key = 'F';
                    break;
                case 1:
                    key = 'd';
                    break;
                case 2:
                    key = '(';
                    break;
                case 3:
                    key = 'H';
                    break;
                default:
                    key = 's';
                    break;
            }
            chars[index] = (char) (ch ^ key);
        }
        return new String(data1).intern();
    }

    private static final String[] strings = new String[]{
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
    };
}
