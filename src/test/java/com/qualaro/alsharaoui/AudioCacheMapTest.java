/*
 * Exercises AudioCacheMap in memory: merging one map into another under a size limit with a purge
 * listener, and writing a map to bytes and reading it back. Only the first test touches disk, for
 * a file the purge must delete.
 */
package com.qualaro.alsharaoui;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeKeepsOwnEntriesAddsOthersAndPurgesOldestWithItsFile() throws IOException {
        // A real one-byte file, so the test can see the purge remove it from disk as well as from
        // the map.
        File oldest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "oldest.wav");
        Files.write(oldest.toPath(), new byte[] {1});
        List<String> deleted = new ArrayList<>();
        // Three keys exist after the merge (oldest, shared, new) against a limit of 2. The test
        // expects the first-added key to go, and a single listener record "oldest true".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + done));
        map.addItem("oldest", oldest.getPath());
        map.setItemPosition("shared", 1);
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setItemPosition("shared", 2);
        other.setItemPosition("new", 3);
        // For a key in both maps, this map's value wins: shared keeps 1, not other's 2. Keys only
        // in other are copied, and other is left with its two entries.
        map.mergeAndPurge(other);

        assertEquals(2, map.size());
        assertEquals(1, map.item("shared").position);
        assertEquals(3, map.item("new").position);
        assertFalse(map.hasItem("oldest") || oldest.exists());
        assertEquals(List.of("oldest true"), deleted);
        assertEquals(2, other.size());
    }

    @Test
    public void cacheFileRoundTripKeepsEntriesAndRequeuesDownloads() throws IOException {
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.addItem("a", "/x/a.wav");
        map.setItemFlag("a", true);
        map.setItemStatus("a", CacheItem.CacheItemStatus.PAUSED);
        map.setItemPosition("a", 42);
        // b gets no addItem, only status and progress. A setter on an unknown key is expected to
        // create the entry, as shared shows above.
        map.setItemStatus("b", CacheItem.CacheItemStatus.DOWNLOADING);
        map.setItemProgress("b", 50);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);

        AudioCacheMap read = AudioCacheMap.readFrom(new ByteArrayInputStream(out.toByteArray()), 9, null);
        CacheItem a = read.item("a");
        assertEquals("/x/a.wav", a.filePath);
        assertTrue(a.downloaded);
        assertEquals(CacheItem.CacheItemStatus.PAUSED, a.status);
        assertEquals(42, a.position);
        // b was saved mid-download at 50, so it comes back requeued as QUEUED with progress 0.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, read.getStatus("b"));
        assertEquals(0, read.item("b").progress);

        // The same bytes read with a limit of 1 keep b, the later entry, and drop a.
        AudioCacheMap newest = AudioCacheMap.readFrom(new ByteArrayInputStream(out.toByteArray()), 1, null);
        assertFalse(newest.hasItem("a"));
        assertTrue(newest.hasItem("b"));
        String odd = "{\"items\":[{\"key\":\"c\",\"status\":\"GONE\"}]}";
        assertEquals(CacheItem.CacheItemStatus.NONE, AudioCacheMap.readFrom(
                new ByteArrayInputStream(odd.getBytes(StandardCharsets.UTF_8)), 9, null).getStatus("c"));
        // One non-JSON byte must surface as IOException. fail() is reached only if readFrom
        // returns.
        try {
            AudioCacheMap.readFrom(new ByteArrayInputStream(new byte[] {'x'}), 9, null);
            fail();
        } catch (IOException expected) {
            // Not a cache file
        }
    }
}
