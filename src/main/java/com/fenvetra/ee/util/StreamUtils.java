package com.fenvetra.ee.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class StreamUtils {
    private StreamUtils() {
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static String normalize(String name) {
        if (name == null) {
            return null;
        }
        return name.trim().toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9._-]", "_");
    }

    public static boolean checkDirectory(File dir, boolean create, boolean writable) {
        if (!dir.isDirectory() && (!create || !dir.mkdirs()) && !dir.isDirectory()) {
            return false;
        }
        return !writable || dir.canWrite();
    }

    public static boolean checkDirectoryPath(String path, boolean create, boolean writable) {
        return checkDirectory(new File(path), create, writable);
    }

    public static boolean checkFile(File file, boolean mustExist, boolean writable) {
        if (mustExist && !file.isFile()) {
            return false;
        }
        return !writable || !file.exists() || file.canWrite();
    }

    public static boolean prepareDirectory(File dir, boolean create, boolean writable) {
        return checkDirectory(dir, create, writable);
    }

    public static boolean deleteRecursive(File file, boolean deleteRoot, boolean quiet) {
        boolean ok = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                ok &= deleteRecursive(child, true, quiet);
            }
        }
        if (deleteRoot && file.exists()) {
            ok &= file.delete();
        }
        if (!ok && !quiet) {
            throw new IllegalStateException(file.getAbsolutePath());
        }
        return ok;
    }
}
