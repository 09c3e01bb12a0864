/*
 * Reloads instrumentation configuration as a scheduled hook. loadConfig runs between the
 * instrumentation engine's beginUpdate and endUpdate calls. Any Exception is logged and the loader
 * is stopped.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

class ServiceRunnable implements JavaSpecificHook {

    final InstrumentationConfigLoader owner;

    private static final String MESSAGE = decode("");

    private ServiceRunnable(InstrumentationConfigLoader loader){
        owner = loader;
    }

    public void run() {
        try {
            // beginUpdate must come before loadConfig so the config changes are applied as one
            // update that endUpdate closes.
            InstrumentationConfigLoader.getInstrumentationEngine(owner).beginUpdate();
            owner.loadConfig();
            InstrumentationConfigLoader.getInstrumentationEngine(owner).endUpdate();
        } catch (Exception e) {
        	// If loading fails, endUpdate is skipped and the loader is stopped, so this run does
        	// not recur through it.
        	InstrumentationConfigLoader.logger.error(MESSAGE, e);
            owner.stop();
        }
    }

    /**
     * Delegates to the private constructor; the access argument is not kept.
     */
    ServiceRunnable(InstrumentationConfigLoader loader, InstrumentationConfigLoaderAccess access) {
        this(loader);
    }

    // strings are stored XOR-masked
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
