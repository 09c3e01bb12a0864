package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class ResolutionInfoDecoder {
    private static final UnresolvedBackendCallInfo[] NONE = new UnresolvedBackendCallInfo[0];

    private ResolutionInfoDecoder() {
    }

    private static boolean isAllowedType(String name) {
        String type = name;
        while (type.startsWith("[")) {
            type = type.substring(1);
        }
        if (type.length() == 1 && name.startsWith("[")) {
            return true;
        }
        if (type.startsWith("L") && type.endsWith(";")) {
            type = type.substring(1, type.length() - 1);
        }
        if (type.startsWith("com.fenvetra.")) {
            return true;
        }
        int lastDot = type.lastIndexOf('.');
        String pkg = lastDot < 0 ? "" : type.substring(0, lastDot);
        return pkg.equals("java.lang") || pkg.equals("java.util");
    }

    public static UnresolvedBackendCallInfo[] decompressResolutionInfo(ExitCallInfo info) {
        return decompress(info.getOriginalLength(), info.getCompressedLength(), info.getCompressedResolutionInfo());
    }

    public static UnresolvedBackendCallInfo[] decompress(int originalLength, int compressedLength, byte[] compressed) {
        if (compressed == null || originalLength <= 0) {
            return NONE;
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed, 0, Math.min(compressedLength, compressed.length));
            byte[] data = new byte[originalLength];
            int length = inflater.inflate(data);
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data, 0, length)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAllowedType(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected resolution info type");
                    }
                    return super.resolveClass(desc);
                }
            };
            try {
                return (UnresolvedBackendCallInfo[]) in.readObject();
            } finally {
                in.close();
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Corrupt resolution info", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable resolution info", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown resolution info type", e);
        } finally {
            inflater.end();
        }
    }
}
