/*
 * Checks the reading statistics recorder: the Unity-facing factory and its Result wrappers, when a
 * record is written to disk, and the written file format. Records land as
 * read_statistics_<number>.sta files in the given folder. records reads each one back by
 * Base64-decoding its single line and decrypting it with DES in CBC mode, using the bytes of
 * "CHANGEME" as both key and IV, into a JSON record. The tick test calls the private
 * addTickToCurrentRecord by reflection to drive the tick count directly.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadStatisticsRecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void stopWritesTheRecordWhichIsConfirmedOnlyAfterAUserInteraction() throws Exception {
        File dir = new File(folder.getRoot(), "read_statistics");
        // The book variant is passed by name; "SAMPLE" must map to SAMPLE_REVISION, as the
        // bookVariant check shows.
        UnityInteropReadStatisticsRecorder.Result created = UnityInteropReadStatisticsRecorder.createReadStatisticsRecorder(
                dir.getPath(), "device-1", "book-fox", "SAMPLE", true, true, "sub-1");
        assertTrue(created.succeeded);
        UnityInteropReadStatisticsRecorder recorder = (UnityInteropReadStatisticsRecorder) created.value;

        // Each call returns a Result instead of throwing; succeeded is false for a refused call.
        assertTrue(recorder.start().succeeded);
        assertFalse("a started recorder can't start again", recorder.start().succeeded);
        assertTrue(recorder.recordUserInteraction().succeeded);
        // stop writes the record; it is confirmed because recordUserInteraction came first.
        assertTrue(recorder.stop().succeeded);
        assertFalse("a stopped recorder can't stop again", recorder.stop().succeeded);

        List<JSONObject> records = records(dir);
        assertEquals(1, records.size());
        JSONObject record = records.get(0);
        assertEquals(1, record.getInt("version"));
        assertEquals("device-1", record.getString("deviceId"));
        assertEquals("book-fox", record.getString("bookId"));
        // bookVariant is stored as the enum's ordinal, not its name.
        assertEquals(ReaderStoreUiBackEndDataType.BookRevisionType.SAMPLE_REVISION.ordinal(), record.getInt("bookVariant"));
        assertTrue(record.getBoolean("isFreeBook"));
        assertEquals("sub-1", record.getString("subscriptionId"));
        // No ticks were added between start and stop.
        assertEquals(0, record.getInt("numTicks"));
        // The start time is written in UTC with a +0000 offset, to whole seconds.
        assertTrue(record.getString("startTime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\+0000"));
        assertTrue(record.getBoolean("confirmed"));

        // A second session with no interaction writes a second, unconfirmed record. File order is
        // not fixed, so the check only asks that the two confirmed flags differ.
        assertTrue(recorder.start().succeeded);
        assertTrue(recorder.stop().succeeded);
        records = records(dir);
        assertEquals(2, records.size());
        assertTrue("the new record starts unconfirmed",
                records.get(0).getBoolean("confirmed") != records.get(1).getBoolean("confirmed"));
    }

    @Test
    public void fifteenTicksSaveTheRecordAndOpenAnUnconfirmedOne() throws Exception {
        File dir = new File(folder.getRoot(), "stats");
        ReadStatisticsRecorder recorder = new ReadStatisticsRecorder(dir.getPath(), "device-1", "book-moon",
                ReaderStoreUiBackEndDataType.BookRevisionType.FULL_REVISION, false, null);
        Method tick = ReadStatisticsRecorder.class.getDeclaredMethod("addTickToCurrentRecord");
        tick.setAccessible(true);

        recorder.start();
        recorder.recordUserInteraction();
        // Fourteen ticks leave nothing on disk; the fifteenth saves the record with numTicks 15.
        for (int i = 0; i < 14; i++) {
            tick.invoke(recorder);
        }
        assertEquals(0, records(dir).size());
        tick.invoke(recorder);
        List<JSONObject> records = records(dir);
        assertEquals(1, records.size());
        assertEquals(15, records.get(0).getInt("numTicks"));
        assertTrue(records.get(0).getBoolean("confirmed"));
        // A null subscription id is written as JSON null.
        assertTrue(records.get(0).isNull("subscriptionId"));

        // stop saves the record opened after the fifteenth tick: no ticks and no interaction yet,
        // so it is unconfirmed.
        recorder.stop();
        records = records(dir);
        assertEquals(2, records.size());
        // listFiles has no set order, so the fresh record is picked by its zero tick count.
        JSONObject last = records.get(0).getInt("numTicks") == 0 ? records.get(0) : records.get(1);
        assertEquals(0, last.getInt("numTicks"));
        assertFalse(last.getBoolean("confirmed"));
    }

    @Test
    public void unityEntryRefusesAnUnknownBookVariant() {
        UnityInteropReadStatisticsRecorder.Result created = UnityInteropReadStatisticsRecorder.createReadStatisticsRecorder(
                folder.getRoot().getPath(), "device-1", "book-fox", "TRIAL", true, false, null);
        assertFalse(created.succeeded);
        assertTrue(created.errorMessage.startsWith("java.lang.IllegalArgumentException"));
    }

    /** Reads each .sta file back: one line, Base64 of the DES/CBC record with key and IV "CHANGEME". */
    private static List<JSONObject> records(File dir) throws Exception {
        List<JSONObject> records = new ArrayList<JSONObject>();
        byte[] keyIv = "CHANGEME".getBytes(StandardCharsets.US_ASCII);
        // listFiles returns null when the folder was never created, which would end in a
        // NullPointerException here.
        for (File file : dir.listFiles()) {
            // Every file in the folder must follow the naming pattern; any other file fails the
            // test.
            assertTrue(file.getName(), file.getName().matches("read_statistics_\\d+\\.sta"));
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            assertEquals(1, lines.size());
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, "DES"), new IvParameterSpec(keyIv));
            // doFinal strips the PKCS5 padding; the remaining bytes are UTF-8 JSON.
            byte[] json = cipher.doFinal(Base64.getDecoder().decode(lines.get(0)));
            records.add(new JSONObject(new String(json, StandardCharsets.UTF_8)));
        }
        return records;
    }
}
