package com.fenvetra.ee.agent.util;

import java.io.File;

public interface RolloverListener {
    void onRollover(File file, boolean closing);
}
