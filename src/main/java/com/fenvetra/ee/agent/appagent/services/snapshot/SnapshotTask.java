/*
 * Runs as the repeating scheduled job for a SnapshotManager: each run first expires and then
 * rotates the manager's sessions, and only after that evaluates business transactions. This order
 * means evaluation sees the store after cleanup. Any throwable is logged as a warning, so nothing
 * leaves run.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

class SnapshotTask implements JavaSpecificHook {
	private final SnapshotManager manager;
	private static final String WARN_TEXT;

	// Warning text is stored masked and decoded at class load
	static {
		char[] cs = "".toCharArray();
		int length = cs.length;
		char[] cs1 = cs;
		// Each character is XORed with a key chosen by its index modulo 5, in place, before the
		// interned text is stored as the warning message.
		for (int i = 0; (length = length) > i; i++) {
			char[] cs2 = cs1;
			int i1 = i;
			char c = cs2[i1];
			int i2;
			switch (i % 5) {
				case 0:
					i2 = 80;
					break;
				case 1:
					i2 = 38;
					break;
				case 2:
					i2 = 69;
					break;
				case 3:
					i2 = 110;
					break;
				default:
					i2 = 7;
					break;
			}
			cs2[i1] = (char) (c ^ i2);
		}
		String s = new String(cs1).intern();
		int i = length;
		WARN_TEXT = s;
	}

	SnapshotTask(SnapshotManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		try {
			SnapshotManager.getSessionStore(manager).expireSessions();
			SnapshotManager.getSessionStore(manager).rotateSessions();
			SnapshotManager.runEvaluation(manager);
		}
		//Dont throw exceptions up the chain
		catch (Throwable t) {
			// Catching Throwable rather than Exception keeps errors thrown during a run from
			// leaving run as well.
			SnapshotManager.getLogger().warn(WARN_TEXT, t);
		}

	}
}
