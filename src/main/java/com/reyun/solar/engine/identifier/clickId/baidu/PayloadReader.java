/*
 * Reads the id-keyed entries that ApkUtil extracts from an APK file's signing block and returns
 * one entry as bytes or as a UTF-8 string. getAll opens the file read-only, asks ApkUtil for the
 * block and its id-value map, and closes the channel and file in either case; get and getString
 * build on it, and getBytes turns a buffer slice into a new array.
 */
package com.reyun.solar.engine.identifier.clickId.baidu;

import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public final class PayloadReader {


    public static byte[] get(File apk, int id) {
        Map<Integer, ByteBuffer> idValues = getAll(apk);
        // A null map means getAll hit an I/O or missing-signature error; an absent id also yields
        // null, so callers cannot tell the two apart.
        if (idValues == null) {
            return null;
        }
        ByteBuffer bytes = idValues.get(id);
        if (bytes == null) {
            return null;
        } else {
            return getBytes(bytes);
        }
    }

    public static Map<Integer, ByteBuffer> getAll(File apk) {
        RandomAccessFile input = null;
        FileChannel channel = null;
        try {
            input = new RandomAccessFile(apk, "r");
            channel = input.getChannel();
            return ApkUtil.findIdValues(ApkUtil.findApkSigningBlock(channel).getFirst());
        } catch (IOException e) {
            SolarEngineLogger.warn("PayloadReader 异常1",e.getMessage());
        } catch (SignatureNotFoundException e) {
            SolarEngineLogger.warn("PayloadReader 异常4",e.getMessage());
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    SolarEngineLogger.warn("PayloadReader 异常2",e.getMessage());
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    SolarEngineLogger.warn("PayloadReader 异常3",e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Copies only the bytes between position and limit, shifted by arrayOffset, so a slice of a
     * larger array is read correctly; e.g. offset 0, position 8, limit 20 copies indices 8 to 19.
     * Needs an array-backed buffer and leaves the position unchanged.
     */
    public static byte[] getBytes(ByteBuffer buffer) {
        return Arrays.copyOfRange(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.arrayOffset() + buffer.limit());
    }

    public static String getString(File apk, int id) {
        byte[] bytes = get(apk, id);
        if (bytes == null) {
            return null;
        } else {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
