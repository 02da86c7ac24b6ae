/*
 * Checks RecordStore and FlagStore against files in a temporary folder. Both keep their data in
 * static fields, so reset restores them before each test and is also called within a test to clear
 * memory between a save and a load. The checks cover a round trip with names cut to 22 characters,
 * loads that leave values alone when the file is missing or short, a save that writes nothing
 * while a name is null, and keeping the flag when its file is missing.
 */
package app.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoresTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StorageDir dir;

    @Before
    public void reset() {
        // A fresh StorageDir on this test's temporary root, so files never carry over from an
        // earlier test.
        dir = new StorageDir(tmp.getRoot());
        // The stores are static, so without this reset values would leak from one test to the
        // next.
        RecordStore.names = new String[3];
        RecordStore.scores = new long[3];
        RecordStore.shortNames = new String[3];
        FlagStore.flag = false;
    }

    /**
     * Sets names and scores only; shortNames come from load.
     */
    private static void records(String a, String b, String c, long x, long y, long z) {
        RecordStore.names = new String[] {a, b, c};
        RecordStore.scores = new long[] {x, y, z};
    }

    @Test
    public void recordsRoundTripAndCutLongNames() {
        String longName = "abcdefghijklmnopqrstuvwxyz";
        records("ann", longName, "cy", 30, 20, 10);
        RecordStore.save(dir);
        // Clearing memory here means every value checked afterwards must have come from the file.
        reset();
        RecordStore.load(dir);
        assertArrayEquals(new String[] {"ann", longName, "cy"}, RecordStore.names);
        assertArrayEquals(new long[] {30, 20, 10}, RecordStore.scores);
        // Short names are cut to 22 characters, so the 26-letter name becomes
        // "abcdefghijklmnopqrstuv".
        assertArrayEquals(new String[] {"ann", longName.substring(0, 22), "cy"}, RecordStore.shortNames);
    }

    @Test
    public void missingOrShortFileKeepsEarlierValues() throws Exception {
        records("a", "b", "c", 3, 2, 1);
        // With no file yet, load leaves every value as it was.
        RecordStore.load(dir);
        assertArrayEquals(new String[] {"a", "b", "c"}, RecordStore.names);
        assertArrayEquals(new long[] {3, 2, 1}, RecordStore.scores);

        // The file holds a name line then a score line for each record; this one holds only the
        // first record.
        Files.write(new File(tmp.getRoot(), ".mvmdata").toPath(), "solo\n7\n".getBytes());
        RecordStore.load(dir);
        // Only the first record is replaced; the two records the file lacks keep their earlier
        // values.
        assertArrayEquals(new String[] {"solo", "b", "c"}, RecordStore.names);
        assertArrayEquals(new long[] {7, 2, 1}, RecordStore.scores);
        // and the next save writes them all
        RecordStore.save(dir);
        // All three name and score pairs are written, each line ending in a newline.
        assertEquals("solo\n7\nb\n2\nc\n1\n", Files.readString(new File(tmp.getRoot(), ".mvmdata").toPath()));
    }

    @Test
    public void nullNameLeavesFileAsItWas() throws Exception {
        records("a", "b", "c", 3, 2, 1);
        RecordStore.save(dir);
        File file = new File(tmp.getRoot(), ".mvmdata");
        byte[] before = Files.readAllBytes(file.toPath());
        records("x", null, "z", 9, 9, 9);
        RecordStore.save(dir);
        // Identical bytes show that none of the three records was written, not even the non-null
        // ones.
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void flagRoundTripAndMissingFileKeepsValue() {
        FlagStore.flag = true;
        // No flag file exists yet, so load keeps true.
        FlagStore.load(dir);
        assertTrue(FlagStore.flag);
        FlagStore.save(dir);
        FlagStore.flag = false;
        // The saved true is read back over false, showing the value came from the file.
        FlagStore.load(dir);
        assertTrue(FlagStore.flag);
    }
}
