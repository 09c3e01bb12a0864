package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class ResolutionInfoDecoder {
    private static final UnresolvedBackendCallInfo[] NONE = new UnresolvedBackendCallInfo[0];

    private ResolutionInfoDecoder() {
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
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data, 0, length));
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
