package com.fenvetra.ee.agent.appagent.kernel.config;

import java.io.File;

public class ConfigFileLocator {

    public static String locate(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        File parent = file.getParentFile();
        if (parent != null && parent.getParentFile() != null) {
            File sibling = new File(parent.getParentFile(), file.getName());
            if (sibling.exists()) {
                return sibling.getAbsolutePath();
            }
        }
        return file.getAbsolutePath();
    }
}
