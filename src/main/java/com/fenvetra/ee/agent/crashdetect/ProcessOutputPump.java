package com.fenvetra.ee.agent.crashdetect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Drains the output of a launched process into the crash reporter's log, so that the process never blocks on a full
 * pipe.
 */
class ProcessOutputPump extends Thread {

    private final CrashReporter owner;
    private final Process process;

    ProcessOutputPump(CrashReporter owner, ThreadGroup group, String name, Process process) {
        super(group, name);
        this.owner = owner;
        this.process = process;
    }

    @Override
    public void run() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (owner.logger.isDebugEnabled()) {
                    owner.logger.debug(getName() + ": " + line);
                }
            }
        } catch (IOException e) {
            owner.logger.debug(getName() + ": " + e);
        } finally {
            try {
                reader.close();
            } catch (IOException ignore) {
            }
        }
    }
}
