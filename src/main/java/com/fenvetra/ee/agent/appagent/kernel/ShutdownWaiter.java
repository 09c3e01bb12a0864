/*
 * Background thread that shuts the agent down and waits for confirmation. run registers a latch
 * observer on the runtime event manager before starting shutdown, so an event raised during
 * shutdown is still seen. shutdownAgent shuts down one named service, then the component, each in
 * its own try so one failure does not stop the other. The thread then waits up to 75 seconds and
 * prints a timeout message if the latch was never released. All failures are printed to standard
 * error and not rethrown.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.commonservices.AgentService;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class ShutdownWaiter extends Thread {

    private final LifeCycleManager kernelContext;

    private static final String[] decodedStrings = new String[]{
            "",
            "",
            "",
            "",
            "",
            ""
    };

    static {
        for(int i=0;i<decodedStrings.length;++i){
            char[] string = decodedStrings[i].toCharArray();
            for (int j=0;j<string.length;++j){
                char c = string[j];
                int decodeChar;
                switch (j % 5) {
                    case 0:
                        decodeChar = 44;
                        break;
                    case 1:
                        decodeChar = 29;
                        break;
                    case 2:
                        decodeChar = 108;
                        break;
                    case 3:
                        decodeChar = 44;
                        break;
                    case 4:
                        decodeChar = 49;
                        break;
                    default:
                        decodeChar = c;
                }
                string[j] = (char)(c^decodeChar);
            }
            decodedStrings[i] = new String(string).intern();
        }
    }

    public ShutdownWaiter(LifeCycleManager kernelContext) {
        this.kernelContext = kernelContext;
    }

    @Override
	public void run() {
		try {
			// Registration must come before shutdownAgent; an observer added afterwards could miss
			// the shutdown event and always wait the full timeout.
			CountDownLatch latch = registerShutdownLatch();
			shutdownAgent();
			System.out.println(decodedStrings[1]);
			// The boolean result of await is ignored. The count is checked instead, and a count
			// still at 1 means nothing released the latch within 75 seconds.
			latch.await(75, TimeUnit.SECONDS);
			if(latch.getCount() == 1)
				System.out.println(decodedStrings[0]);
			System.out.println(decodedStrings[2]);
		}catch (Throwable e) {
		    e.printStackTrace(System.err);
		}
	}

	private CountDownLatch registerShutdownLatch(){
		CountDownLatch latch = new CountDownLatch(1);
		// The observer receives this thread and the latch; releasing the latch is left to it.
		kernelContext.getRuntime().getEventManager().getObservable().addObserver(new ShutdownLatchObserver(this, latch));
		return latch;
	}

	private void shutdownAgent(){
        // Raw Map, so the service lookup needs a cast. A missing key gives null, which throws
        // inside the try and is reported like any other failure.
        Map serviceContainer = kernelContext.getServices();
		try{
       		((AgentService) serviceContainer.get(decodedStrings[5])).shutdown();
       	}catch (Exception any) {
       		System.out.println(decodedStrings[4]);
       		any.printStackTrace(System.err);
          	}
       	// Runs even when the service shutdown above failed. It catches Throwable, while the first
       	// step catches only Exception.
       	try {
       		kernelContext.getComponentManager().getComponent().shutdown();
       	}catch (Throwable any) {
	   	    System.out.println(decodedStrings[3]);
	   	    any.printStackTrace(System.err);
       	}

	}

}
