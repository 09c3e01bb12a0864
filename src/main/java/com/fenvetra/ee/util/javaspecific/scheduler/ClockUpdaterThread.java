/*
 * Runs the owner's sampling loop on a dedicated daemon thread. The thread's name comes from the
 * class's own character decoder. Construction only prepares the thread; the caller must start it,
 * and run then stays in the owner's sampleLoop until that loop returns.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

class ClockUpdaterThread extends Thread {

    final NanoTimeClock owner;

    private static final String decodedString = decode("");

    ClockUpdaterThread(NanoTimeClock owner) {
        super(decodedString);
        this.owner = owner;
        // Daemon status keeps this never-ending sampler from holding the JVM open at shutdown.
        this.setDaemon(true);
    }

    @Override
    public void run() {
        owner.sampleLoop();
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with one of five keys chosen by its index modulo 5, and the
        // result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
