package com.fenvetra.ee.util.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Loads a key store file; a relative path is taken from the agent directory.
 */
public final class KeyStoreReader {
    private KeyStoreReader() {
    }

    public static KeyStore read(String path, String password, String agentDir)
            throws IOException, GeneralSecurityException {
        File file = new File(path);
        if (!file.isAbsolute() && agentDir != null) {
            file = new File(agentDir, path);
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(file);
        try {
            keyStore.load(in, password == null ? null : password.toCharArray());
        } finally {
            in.close();
        }
        return keyStore;
    }
}
