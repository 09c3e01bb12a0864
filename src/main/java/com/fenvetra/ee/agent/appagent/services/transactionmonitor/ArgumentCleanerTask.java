/*
 * Runs ArgumentCleaner's static cleanup for the cleaner passed in at construction, but skips it
 * while ArgumentCleaner reports itself disabled. Any Throwable from the check or the cleanup is
 * caught and logged with a message built at class load by XOR-ing a literal against a
 * five-character repeating key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

class ArgumentCleanerTask implements com.fenvetra.ee.util.javaspecific.JavaSpecificHook
{
    private final ArgumentCleaner cleaner;

    ArgumentCleanerTask(final ArgumentCleaner cleaner) {
        this.cleaner = cleaner;
    }

    public void run() {
        try {
            if (ArgumentCleaner.isDisabled()) {
                return;
            }
            ArgumentCleaner.runCleanup(this.cleaner);
        }
        catch (Throwable t) {
            // Catching Throwable rather than Exception keeps any failure inside run from escaping
            // to whatever invokes the hook.
            ArgumentCleaner.getLogger().error(ArgumentCleanerTask.errorMessage, t);
        }
    }
    
    private static final String errorMessage;
    // Restores the obfuscated log message
    static {
        final char[] charArray = "".toCharArray();
        char[] array;
        final int length = (array = charArray).length;
        int i = 0;
        while (i < length) {
            final char[] array2 = array;
            final int n = i;
            array2[n] ^= "d5@uM".charAt(i % 5);
            ++i;
        }
        errorMessage = new String(array).intern();
    }
}
