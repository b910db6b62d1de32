/*
 * Checks PayloadReader against APKs that AppHarness.apkWithSigningBlock builds from given
 * id-to-text pairs. It covers lookups of one id as a string or as bytes, getAll returning every
 * pair as ByteBuffers, and null for an absent id. The second test expects null, not an exception,
 * for a ZIP without a signing block, an APK cut short, and a file that doesn't exist.
 */
package com.reyun.solar.engine.identifier.clickId.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evbevio.app.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PayloadReaderTest {

    @Test
    public void readsTheIdValuePairsOfTheSigningBlock() throws Exception {
        Map<Integer, String> pairs = new LinkedHashMap<>();
        // The non-ASCII value in the second pair checks that the bytes come back as the same UTF-8
        // text.
        pairs.put(0x71777777, "{\"channel\":\"store\"}");
        pairs.put(7, "点击-1");
        File apk = AppHarness.apkWithSigningBlock(pairs);

        assertEquals("{\"channel\":\"store\"}", PayloadReader.getString(apk, 0x71777777));
        assertArrayEquals("点击-1".getBytes(StandardCharsets.UTF_8), PayloadReader.get(apk, 7));
        Map<Integer, ByteBuffer> all = PayloadReader.getAll(apk);
        assertEquals(2, all.size());
        assertEquals("点击-1", new String(PayloadReader.getBytes(all.get(7)), StandardCharsets.UTF_8));
        // An id absent from the block gives null.
        assertNull(PayloadReader.get(apk, 8));
    }

    @Test
    public void filesWithoutAReadableBlockGiveNull() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // With a comment, the end-of-central-directory record is followed by extra bytes, so
            // it doesn't sit at a fixed offset from the file's end.
            out.setComment("a ZIP comment");
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write(new byte[100]);
        }
        File plain = File.createTempFile("plain", ".zip");
        Files.write(plain.toPath(), zip.toByteArray());
        byte[] apk = Files.readAllBytes(AppHarness.apkWithSigningBlock(Map.of(7, "x")).toPath());
        File truncated = File.createTempFile("truncated", ".apk");
        // Dropping the last 30 bytes cuts into the archive's end, so the block can no longer be
        // located.
        Files.write(truncated.toPath(), Arrays.copyOf(apk, apk.length - 30));

        assertNull(PayloadReader.getAll(plain));
        assertNull(PayloadReader.getString(truncated, 7));
        assertNull(PayloadReader.get(new File(plain.getParentFile(), "missing.apk"), 7));
    }
}
