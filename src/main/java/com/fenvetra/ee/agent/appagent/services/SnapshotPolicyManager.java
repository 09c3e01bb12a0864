/*
 * Decides, for each Long id taken from BTConfigurations, whether an exit call should collect a
 * snapshot. updatePolicies turns each configuration with SLA-violation collection enabled into a
 * SnapshotConfig in policyByBt. getSnapshot looks up the active policy for the id: while that
 * policy is collecting it returns collecting settings, and otherwise it moves the policy to
 * completedSnapshots and returns the shared defaults. A daemon Timer runs SnapshotPolicyTimerTask
 * every minute with this manager, and the static accessors give code in this package the three
 * maps and the call stack settings.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.ActiveSnapshotPolicy;
import com.fenvetra.ee.agent.appagent.services.snapshot.CompletedSnapshotPolicy;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotReason;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSettings;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.Timer;

public class SnapshotPolicyManager
    implements SnapshotPolicyHandler
{
    /**
     * Built by decodeString during class initialization, before strings is assigned, so it must
     * not read strings.
     */
    private static final Logger LOG = Logger.getLogger(decodeString(toCharArrayXor("")));
    public static final int SNAPSHOT_LEVEL = 2;
    private CallStackSettings callStackSampler;
    private Timer timer;
    private CacheMap<Long, SnapshotConfig> policyByBt;
    private CacheMap<Long, ActiveSnapshotPolicy> activeSnapshots;
    private CacheMap<Long, CompletedSnapshotPolicy> completedSnapshots;
    /**
     * Read at the start of the constructor, updatePolicies and getSnapshot; getSnapshot may flip
     * it when AFastMethodInterceptor.toggleFlag is set.
     */
    public static boolean debugToggle = false;
    
    /**
     * Entries are read by position; entry 5 names the timer thread.
     */
    private static final String strings[] = {
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor(""))
    };


    public SnapshotPolicyManager(CallStackSettings callStackSampler)
    {
        int i=debugToggle ? 1 : 0; 
        
        
        // The second argument, true, makes the timer thread a daemon, so it does not keep the JVM
        // running.
        timer = new Timer(strings[5], true);
        policyByBt = new CacheMap();
        activeSnapshots = new CacheMap();
        completedSnapshots = new CacheMap();
        this.callStackSampler = callStackSampler;
        // First runs one minute after construction, then every minute; the task receives this
        // manager.
        timer.schedule(new SnapshotPolicyTimerTask(this, null), 60000L, 60000L);
        
        // Flips the shared interceptor flag when debugToggle was set on entry.
        if(i!=0)
        	AFastMethodInterceptor.toggleFlag=!AFastMethodInterceptor.toggleFlag;
    }

    public SnapshotPolicy getSnapshotPolicy()
    {
        return SnapshotPolicy.SLA_FAILURE;
    }

    public void updatePolicies(BTConfigurations configurations)
    {
    	   int i=debugToggle ? 1 : 0; 
    	    
        // For each id whose policy enables collection on SLA violation, stores a new
        // SnapshotConfig built from the snapshot count, duration, and slow and error percentage
        // thresholds, replacing any earlier one for that id. Ids without it are skipped, and any
        // earlier entry for them stays. When debugToggle was set on entry, only the first id is
        // handled.
        for (Iterator<Long> iterator = configurations.getConfigurations().keySet().iterator(); iterator.hasNext();)
        {
            Long id = (Long)iterator.next();
            SnapshotCollectionPolicy policy = ((BTConfiguration)configurations.getConfigurations().get(id)).getPolicy();
            if (policy.isCollectSnapshotOnSLAViolationEnabled())
            {
                // CPU capture is on only when the policy is not the warning-threshold kind:
                // isOnWarningThresholdViolation returning true gives capture false.
                boolean capture = !policy.isOnWarningThresholdViolation();
                SnapshotConfig config = new SnapshotConfig(policy.getNumberOfSnapshotsToCollectOnSLAViolation(), policy.getOnSLAViolationSnapshotCollectionDurationInMinutes(), policy.getAutomaticSlowVolumePercentageThreshold(), policy.getAutomaticErrorVolumePercentageThreshold());
                config.setCaptureCpu(capture);
                policyByBt.put(id, config);
            }
            
            if(i!=0)
            	break;
        }

    }

    public void applyConfiguration(BTConfigurations configurations)
    {
        // Plain delegation, so both entry points share one update path.
        updatePolicies(configurations);
    }

    public SnapshotSettings getSnapshot(ExitCallContext context, long btId)
    {
  	   int i=debugToggle ? 1 : 0; 
  	   
  	    
        // Read once, so the debug-level check is not repeated for each log call.
        boolean info = LOG.isDebugEnabled();
        if (info)
        {
            LOG.debug(strings[1] + btId + "");
        }
        // An id with no active policy skips this block and gets the shared defaults.
        ActiveSnapshotPolicy snapshot = (ActiveSnapshotPolicy)activeSnapshots.get(btId);
        if (snapshot != null)
        {
            if (snapshot.isCollecting())
            {
                if (info)
                {
                    LOG.debug(strings[3] + btId + strings[0] + snapshot);
                }
                snapshot.recordSnapshot();
                // Built after recordSnapshot, so the collected count reflects any change that call
                // makes.
                String reason = SnapshotReason.describe(snapshot.getSnapshotLimit(), snapshot.getDurationMinutes(), snapshot.getSlowThreshold(), snapshot.getErrorThreshold(), snapshot.getCollectedCount());
                return new SnapshotSettings(true, reason, snapshot);
            }
            if (info)
            {
                LOG.debug(strings[2] + btId + strings[0] + snapshot);
                LOG.debug(strings[4]);
            }
            // Once collecting stops, the policy is stored as completed, together with the depth
            // limit counter, before it is removed from the active map.
            completedSnapshots.put(btId, new CompletedSnapshotPolicy(snapshot, callStackSampler.getDepthLimitCounter()));
            activeSnapshots.remove(btId);
        }        
        
        SnapshotSettings defaults = SnapshotSettings.defaults;
        // When the interceptor flag is set, debugToggle becomes the opposite of its value on
        // entry.
        if(AFastMethodInterceptor.toggleFlag)
        	debugToggle = i == 0;
        
        return defaults;
    }

    
    static Logger getLogger()
    {
        return LOG;
    }

    static CacheMap getPolicyMap(SnapshotPolicyManager instance)
    {
        // These accessors return the instance's own fields, so callers work on the same maps that
        // getSnapshot and updatePolicies use.
        return instance.policyByBt;
    }

    static CacheMap getCompletedMap(SnapshotPolicyManager instance)
    {
        return instance.completedSnapshots;
    }

    static CacheMap getActiveMap(SnapshotPolicyManager instance)
    {
        return instance.activeSnapshots;
    }

    static CallStackSettings getCallStackSampler(SnapshotPolicyManager instance)
    {
        return instance.callStackSampler;
    }
    
    
    
    private static String decodeString(char chars[])
    {
        // XORs each character in place with a key chosen by i % 5 and interns the result. Index 3
        // uses 0x1B, and index 8 gives 8 % 5 = 3, so it uses the same key.
        for (int i = 0, j = chars.length; i < j; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0 : 
                    key = 0x14;
                    break;
                case 1 : 
                    key = 0x22;
                    break;
                case 2 : 
                    key = 0x54;
                    break;
                case 3 : 
                    key = 0x1B;
                    break;
                default :
                    key = 0x4C;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    
    private static char[] toCharArrayXor(String text)
    {
        // Only a one-character input changes here, by XOR with 0x4c, before decodeString applies
        // 0x14 to that same index-0 character.
        char chars[] = text.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char)(chars[0] ^ 0x4c);
        }

        return chars;
    }
}
