package com.reyun.solar.engine.identifier.clickId.baidu;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

/**
 * Finds the APK Signing Block (APK Signature Scheme v2), which sits just before the ZIP Central
 * Directory: its size (uint64), the id-value pairs (each a uint64 length, a uint32 id and the
 * value), the size again and the magic "APK Sig Block 42". All numbers are little-endian.
 */
public final class ApkUtil {

    private static final int EOCD_SIZE = 22;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int MAX_COMMENT_SIZE = 0xffff;
    private static final long MAGIC_LOW = 0x20676953204b5041L;
    private static final long MAGIC_HIGH = 0x3234206b636f6c42L;
    private static final int FOOTER_SIZE = 24;

    private ApkUtil() {
    }

    /**
     * The whole block (from its leading size to the magic) and its offset in the file.
     */
    public static Pair<ByteBuffer, Long> findApkSigningBlock(FileChannel channel) throws IOException, SignatureNotFoundException {
        long centralDirectoryOffset = findCentralDirectoryOffset(channel);
        if (centralDirectoryOffset < FOOTER_SIZE + 8) {
            throw new SignatureNotFoundException("APK too small for an APK Signing Block");
        }
        ByteBuffer footer = read(channel, centralDirectoryOffset - FOOTER_SIZE, FOOTER_SIZE);
        if (footer.getLong(8) != MAGIC_LOW || footer.getLong(16) != MAGIC_HIGH) {
            throw new SignatureNotFoundException("No APK Signing Block before the ZIP Central Directory");
        }
        long size = footer.getLong(0);
        if (size < FOOTER_SIZE || size > Integer.MAX_VALUE - 8 || size + 8 > centralDirectoryOffset) {
            throw new SignatureNotFoundException("APK Signing Block size out of range: " + size);
        }
        long blockOffset = centralDirectoryOffset - size - 8;
        ByteBuffer block = read(channel, blockOffset, (int) (size + 8));
        if (block.getLong(0) != size) {
            throw new SignatureNotFoundException("APK Signing Block sizes differ");
        }
        return new Pair<>(block, blockOffset);
    }

    /**
     * The id-value pairs of a block found by findApkSigningBlock, each value a slice of the
     * block's array.
     */
    public static Map<Integer, ByteBuffer> findIdValues(ByteBuffer block) throws SignatureNotFoundException {
        ByteBuffer pairs = slice(block, 8, block.capacity() - FOOTER_SIZE);
        Map<Integer, ByteBuffer> idValues = new LinkedHashMap<>();
        while (pairs.hasRemaining()) {
            if (pairs.remaining() < 8) {
                throw new SignatureNotFoundException("Truncated id-value pair length");
            }
            long length = pairs.getLong();
            if (length < 4 || length > pairs.remaining()) {
                throw new SignatureNotFoundException("Id-value pair length out of range: " + length);
            }
            int end = pairs.position() + (int) length;
            int id = pairs.getInt();
            idValues.put(id, slice(pairs, pairs.position(), end));
            pairs.position(end);
        }
        return idValues;
    }

    /**
     * Reads the End of Central Directory record, found by scanning back over a ZIP comment of up to
     * 65535 bytes, for the Central Directory's offset.
     */
    private static long findCentralDirectoryOffset(FileChannel channel) throws IOException, SignatureNotFoundException {
        long fileSize = channel.size();
        if (fileSize < EOCD_SIZE) {
            throw new SignatureNotFoundException("Not a ZIP file: too small");
        }
        int tailSize = (int) Math.min(fileSize, EOCD_SIZE + MAX_COMMENT_SIZE);
        ByteBuffer tail = read(channel, fileSize - tailSize, tailSize);
        for (int eocd = tailSize - EOCD_SIZE; eocd >= 0; eocd--) {
            int commentSize = tail.getShort(eocd + 20) & 0xffff;
            if (tail.getInt(eocd) == EOCD_SIGNATURE && eocd + EOCD_SIZE + commentSize == tailSize) {
                long offset = tail.getInt(eocd + 16) & 0xffffffffL;
                long size = tail.getInt(eocd + 12) & 0xffffffffL;
                if (offset + size != fileSize - tailSize + eocd) {
                    throw new SignatureNotFoundException("ZIP Central Directory is not just before its end record");
                }
                return offset;
            }
        }
        throw new SignatureNotFoundException("Not a ZIP file: no End of Central Directory record");
    }

    private static ByteBuffer read(FileChannel channel, long position, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("Unexpected end of file");
            }
        }
        buffer.clear();
        return buffer;
    }

    private static ByteBuffer slice(ByteBuffer buffer, int start, int end) {
        ByteBuffer copy = buffer.duplicate();
        copy.position(0);
        copy.limit(end);
        copy.position(start);
        return copy.slice().order(ByteOrder.LITTLE_ENDIAN);
    }
}
